/*
 * Camera2 session callback that starts the repeating preview request once a capture session is
 * configured, or reports an error tagged with its request id. A configured session is kept only if
 * that request id still matches the controller's sessionId and the controller is active and not
 * paused.
 */
package com.dorrato.dgncamera.home;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

public final class PreviewSessionCallback extends CameraCaptureSession.StateCallback {
    public final HomeCameraController controller;
    public final int requestId;
    public final CaptureRequest.Builder builder;

    public PreviewSessionCallback(HomeCameraController controller, int requestId, CaptureRequest.Builder builder) {
        this.controller = controller;
        this.requestId = requestId;
        this.builder = builder;
    }

    @Override
    public final void onConfigureFailed(CameraCaptureSession session) {
        // The failed session is closed before the error goes back to the controller.
        session.close();
        int requestId = this.requestId;
        controller.reportOpenError(requestId, "预览配置失败，请重试");
    }

    @Override
    public final void onConfigured(CameraCaptureSession session) {
        HomeCameraController _this = controller;
        // A session for an outdated request, or one that arrives while inactive or paused, is
        // closed without reporting an error.
        if (requestId != _this.sessionId || !_this.active || _this.paused) {
            session.close();
            return;
        }
        // Stored before the request starts, so the controller keeps the session even if
        // setRepeatingRequest fails below.
        _this.captureSession = session;
        try {
            session.setRepeatingRequest(builder.build(), _this.captureCallback, _this.handler);
        } catch (CameraAccessException | RuntimeException exception) {
            Log.w("HomeCamera", "Cannot start preview", exception);
            int requestId = this.requestId;
            _this.reportOpenError(requestId, "预览启动失败，请重试");
        }
    }
}
