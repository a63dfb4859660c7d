/*
 * Handles the open lifecycle of one camera device for HomeCameraController, tagged with the
 * request id it was created for. On open it checks that the request is still current, builds a
 * preview request with continuous-picture autofocus when offered, and starts a capture session on
 * the preview and image reader surfaces. Errors close the device and report a message for that
 * request, and a closed device makes the controller call openCamera again.
 */
package com.dorrato.dgncamera.home;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.view.Surface;

import java.util.Arrays;

public final class HomeCameraStateCallback extends CameraDevice.StateCallback {
    public final HomeCameraController owner;
    public final int requestId;
    /**
     * Only the first callback clears the controller's opening flag.
     */
    public boolean initial = true;
    public HomeCameraStateCallback(HomeCameraController controller, int requesId) { owner = controller; requestId = requesId; }
    @Override public void onOpened(CameraDevice device) {
        HomeCameraController c = owner;
        if (initial) { initial = false; c.opening = false; }
        // A stale or no longer wanted open request just releases the device
        if (requestId != c.sessionId || !c.active || c.paused) { c.closeDevice(device); return; }
        c.cameraDevice = device;
        SurfaceTexture texture = c.textureView.getSurfaceTexture();
        // Without a surface texture there is no preview target, so the camera is closed instead.
        if (texture == null) { c.closeCamera(); return; }
        c.previewSurface = new Surface(texture);
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            c.requestBuilder = builder;
            builder.addTarget(c.previewSurface);
            c.applyRequestSettings(builder);
            int[] modes = c.cameraManager.getCameraCharacteristics(device.getId()).get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            // Autofocus stays off unless the device lists continuous-picture mode.
            c.afMode = CameraMetadata.CONTROL_AF_MODE_OFF;
            if (modes != null) for (int mode : modes) if (mode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, mode);
                c.afMode = mode;
                break;
            }
            // The session callback receives the builder and request id it needs to finish the
            // preview.
            device.createCaptureSession(Arrays.asList(c.previewSurface, c.imageReader.getSurface()),
                    new PreviewSessionCallback(c, requestId, builder), c.handler);
        } catch (CameraAccessException | RuntimeException error) {
            Log.w("HomeCamera", "Cannot configure preview", error);
            c.reportOpenError(requestId, "无法创建相机预览，请重试");
        }
    }
    @Override public void onDisconnected(CameraDevice device) {
        if (initial) { initial = false; owner.opening = false; }
        owner.closeDevice(device);
        owner.reportOpenError(requestId, "相机连接中断，请重试");
    }
    @Override public void onError(CameraDevice device, int code) {
        if (initial) { initial = false; owner.opening = false; }
        owner.closeDevice(device);
        // In-use errors get a message asking to retry later; every other code asks the user to
        // check the system camera switch.
        owner.reportOpenError(requestId, code == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
                || code == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
                ? "相机被其他应用占用，请稍后重试" : "相机暂不可用，请检查系统相机开关后重试");
    }
    /**
     * Once closed, the device leaves closedDevices and openCamera is called again.
     */
    @Override public void onClosed(CameraDevice device) { owner.closedDevices.remove(device); owner.openCamera(); }
}
