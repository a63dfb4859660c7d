/*
 * Drives a Camera2 preview into a TextureView and takes JPEG stills through an ImageReader.
 * setActive and the surface callbacks lead into openCamera, which picks a lens, preview and JPEG
 * sizes and asks CameraManager to open the device with callbacks tagged by sessionId. closeCamera
 * tears everything down and bumps sessionId, so older callbacks and error reports are ignored.
 * takePicture holds one EncodeCallback at a time and either captures at once or first fires an AE
 * precapture and waits for onAeResult; failCapture ends a pending capture with an error. Camera
 * callbacks, timeouts and the image listener run on a main-looper Handler.
 */
package com.dorrato.dgncamera.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.HashSet;

/**
 * Owns the Camera2 session used inside the HomeActivity surface.
 */
public final class HomeCameraController implements TextureView.SurfaceTextureListener {
    public final HomeActivity activity;
    public final TextureView textureView;
    public final ActionCallback callback;
    public final CameraManager cameraManager;
    public final DisplayManager displayManager;
    public final Handler handler;
    /**
     * Devices passed to closeDevice; while this set is non-empty, openCamera refuses to start and
     * isIdle reports false.
     */
    public final HashSet<CameraDevice> closedDevices = new HashSet<>();

    /**
     * Whether the owner wants the camera running; openCamera and reportOpenError do nothing while
     * it is false.
     */
    public boolean active;
    /**
     * Set just before CameraManager.openCamera is called, and cleared in openCamera's catch block
     * if an exception is thrown.
     */
    public boolean opening;
    /**
     * Set by reportOpenError, which blocks further openCamera attempts until setActive(true)
     * clears it.
     */
    public boolean errored;
    public int preferredFacing = CameraCharacteristics.LENS_FACING_BACK;
    /**
     * Generation counter: openCamera and closeCamera both increment it, and reportOpenError
     * ignores any request id that no longer matches.
     */
    public int sessionId;
    /** Optional Camera2 device id. */
    public String cameraId;
    public CameraDevice cameraDevice;
    public CameraCaptureSession captureSession;
    public CaptureRequest.Builder requestBuilder;
    public ImageReader imageReader;
    public Size previewSize;
    public int sensorOrientation;
    public Surface previewSurface;
    /**
     * Non-null while a still capture is outstanding; it blocks isReadyForCapture and
     * updateCaptureSettings until failCapture or the capture path clears it.
     */
    public EncodeCallback pendingCallback;
    public int afMode = CaptureRequest.CONTROL_AF_MODE_OFF;

    // Capture state machine
    public boolean previewReady;
    public boolean awaitingAe;
    public boolean captureInFlight;
    /**
     * Still capture built by takePicture and held here until onAeResult runs it after the flash
     * precapture.
     */
    public DispatchRunnable pendingCapture;

    public long lastCaptureTime;
    /**
     * Incremented once per takePicture; the value is given to the capture callbacks and the
     * timeout so they can be tied to one shot.
     */
    public int captureCount;

    // Metering and capture controls
    public boolean lowResMode;
    /**
     * 0 keeps plain auto exposure, 1 maps to auto flash and 2 to always flash;
     * applyRequestSettings falls back to 0 when the device lacks the mode.
     */
    public int flashMode;          // 0 / 1 / 2
    /**
     * Digital zoom factor, clamped to the range from 1 to getMaxZoom before it is used as a crop
     * divisor.
     */
    public float zoom = 1f;
    /**
     * Loaded in openCamera for the selected lens; applyRequestSettings reads it without a null
     * check, so it must be set first.
     */
    public CameraCharacteristics characteristics;
    public boolean paused;

    public final CameraCaptureCallback captureCallback = new CameraCaptureCallback(this);

    public HomeCameraController(HomeActivity activity, TextureView textureView, ActionCallback callback) {
        this.activity = activity;
        this.textureView = textureView;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
        this.cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        this.displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
        textureView.setSurfaceTextureListener(this);
        // Field initialisers run before the constructor body, so displayListener is already built
        // when it is registered here.
        displayManager.registerDisplayListener(displayListener, handler);
    }

    public final DisplayChangeListener displayListener = new DisplayChangeListener(this);

    /** Runs the pending still capture once AE has settled. */
    public static void onAeResult(HomeCameraController controller, TotalCaptureResult result) {
        Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED
                || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                || aeState == CaptureResult.CONTROL_AE_STATE_LOCKED) {
            controller.awaitingAe = false;
            DispatchRunnable pending = controller.pendingCapture;
            controller.pendingCapture = null;
            if (pending != null) {
                pending.run();
            }
        }
    }

    public boolean isReadyForCapture() {
        // Only one still at a time: a non-null pendingCallback makes the controller not ready
        // until that capture finishes or fails.
        return previewReady && active && captureSession != null && pendingCallback == null;
    }

    public boolean isIdle() {
        return !active && !opening && cameraDevice == null && closedDevices.isEmpty();
    }

    /**
     * Example crop: an active array of 4000x3000 at zoom 2 gives a 2000x1500 region with left 1000
     * and top 750, centred on the sensor. FLASH_MODE stays off because the chosen AE mode decides
     * whether the flash fires.
     */
    public void applyRequestSettings(CaptureRequest.Builder builder) {
        int effectiveFlash = supportsFlashMode(flashMode) ? flashMode : 0;
        builder.set(CaptureRequest.CONTROL_AE_MODE,
                effectiveFlash == 1 ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                        : effectiveFlash == 2 ? CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                        : CaptureRequest.CONTROL_AE_MODE_ON);
        builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        Rect sensorRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sensorRect != null) {
            int cropWidth = Math.max(1, Math.round(sensorRect.width() / zoom));
            int cropHeight = Math.max(1, Math.round(sensorRect.height() / zoom));
            int left = sensorRect.left + (sensorRect.width() - cropWidth) / 2;
            int top = sensorRect.top + (sensorRect.height() - cropHeight) / 2;
            builder.set(CaptureRequest.SCALER_CROP_REGION,
                    new Rect(left, top, left + cropWidth, top + cropHeight));
        }
    }

    public boolean hasFlash() {
        return characteristics != null
                && Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
    }

    /**
     * Mode 0 is always accepted; any other mode needs a flash unit and needs its AE mode listed by
     * the device, with 1 checked as auto flash and every other value as always flash.
     */
    public boolean supportsFlashMode(int mode) {
        if (mode == 0) return true;
        if (!hasFlash()) return false;
        int aeMode = mode == 1 ? CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
                : CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
        int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modes == null) return false;
        for (int candidate : modes) {
            if (candidate == aeMode) return true;
        }
        return false;
    }

    public float getMaxZoom() {
        Float maxZoom = characteristics == null ? null
                : characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // Returns 1 when no characteristics are loaded or the key is absent, and never returns
        // less than 1.
        return maxZoom == null ? 1f : Math.max(1f, maxZoom);
    }

    public void setActive(boolean enabled) {
        // Calls made while paused, or with the current state, change nothing. Enabling clears
        // errored so openCamera can try again after a failure.
        if (paused || active == enabled) return;
        active = enabled;
        if (enabled) {
            errored = false;
            openCamera();
        } else {
            closeCamera();
            textureView.setVisibility(View.INVISIBLE);
        }
    }

    public void updateCaptureSettings(float newZoom, int newFlashMode) {
        // Ignored while a still is pending, so a capture keeps the settings it started with.
        if (pendingCallback != null) return;
        flashMode = Math.max(0, Math.min(2, newFlashMode));
        // Example: newZoom 10 on a device whose max is 4 stores 4; flash values below 0 or above 2
        // are clamped into range.
        zoom = Math.max(1f, Math.min(getMaxZoom(), newZoom));
        CaptureRequest.Builder builder = requestBuilder;
        // Without a live session the new values are only stored; openCamera re-clamps zoom once it
        // loads characteristics.
        if (builder == null || captureSession == null) return;
        try {
            applyRequestSettings(builder);
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, handler);
        } catch (CameraAccessException | RuntimeException error) {
            // Passing the current sessionId lets the report through, so a failed update closes the
            // camera and marks it errored.
            reportOpenError(sessionId, "拍摄设置应用失败，请重试");
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // openCamera checks its own guards, so a surface that arrives while inactive or paused
        // opens nothing.
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        closeCamera();
        // Returning true tells TextureView to release the SurfaceTexture itself once the camera is
        // closed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @SuppressLint("MissingPermission")
    public void openCamera() {
        if (!active || paused || errored || opening || !closedDevices.isEmpty() || cameraDevice != null) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        textureView.setVisibility(View.VISIBLE);
        // The view is made visible before this check; when the surface is not ready yet,
        // onSurfaceTextureAvailable calls openCamera again later.
        if (!textureView.isAvailable() || textureView.getWidth() == 0 || textureView.getHeight() == 0) return;
        // Every later error and callback for this attempt carries requestId, so a close in the
        // meantime makes them stale.
        int requestId = ++sessionId;
        try {
            String selectedId = cameraId != null ? cameraId : findCameraIdByFacing(preferredFacing);
            // Back-camera unavailable: try the front camera.
            if (selectedId == null && preferredFacing == CameraCharacteristics.LENS_FACING_BACK) {
                selectedId = findCameraIdByFacing(CameraCharacteristics.LENS_FACING_FRONT);
                if (selectedId != null) preferredFacing = CameraCharacteristics.LENS_FACING_FRONT;
            }
            if (selectedId == null) {
                reportOpenError(requestId, "此设备没有可用摄像头");
                return;
            }
            characteristics = cameraManager.getCameraCharacteristics(selectedId);
            // Re-clamped because the newly selected lens may allow less zoom than the last one.
            zoom = Math.max(1f, Math.min(getMaxZoom(), zoom));
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] surfaceSizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
            if (surfaceSizes == null || surfaceSizes.length == 0) {
                reportOpenError(requestId, "摄像头不支持预览");
                return;
            }
            Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = sensor == null ? 0 : sensor;
            // Low-resolution mode caps the preview at 1280x720.
            previewSize = lowResMode
                    ? chooseMaxSizeWithin(surfaceSizes, 1280, 720)
                    : choosePreviewSize(surfaceSizes);
            // ImageReader uses the capture size closest to the preview aspect.
            Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
            if (jpegSizes == null || jpegSizes.length == 0) {
                reportOpenError(requestId, "摄像头不支持照片输出");
                return;
            }
            // Low-resolution mode also applies to the capture stream.
            Size capture = lowResMode
                    ? chooseMaxSizeWithin(jpegSizes, 1920, 1440)
                    : chooseSizeNearAspect(jpegSizes, previewSize);
            imageReader = ImageReader.newInstance(capture.getWidth(), capture.getHeight(),
                    ImageFormat.JPEG, 2);
            imageReader.setOnImageAvailableListener(new JpegImageListener(this, requestId), handler);
            textureView.getSurfaceTexture().setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            updateTransform();
            // Set before openCamera is called so a second call to this method returns at the guard
            // while the open is in progress.
            opening = true;
            callback.onDone();
            // Delayed check for this open request.
            handler.postDelayed(new androidx.core.content.res.SessionStep(requestId, 2, this), 8000);
            // The state callback gets requestId, so a device that opens after a close or reopen
            // can be told apart from the current one.
            cameraManager.openCamera(selectedId, new HomeCameraStateCallback(this, requestId), handler);
        } catch (CameraAccessException | RuntimeException error) {
            // Clears opening so that a later attempt is not blocked by the guard at the top.
            opening = false;
            Log.w("HomeCamera", "Cannot open preview", error);
            reportOpenError(requestId, "无法打开相机，请检查权限和系统相机开关后重试");
        }
    }

    public String findCameraIdByFacing(int facing) throws CameraAccessException {
        // Returns the first id with a matching lens facing, in CameraManager's list order, or null
        // when none matches.
        for (String id : cameraManager.getCameraIdList()) {
            Integer lensFacing = cameraManager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.LENS_FACING);
            if (lensFacing != null && lensFacing == facing) {
                return id;
            }
        }
        return null;
    }

    public void reportOpenError(int requestId, String message) {
        // Stale attempts, and errors arriving while paused or inactive, are dropped, so an old
        // failure cannot close a newer session.
        if (requestId != sessionId || paused || !active) return;
        errored = true;
        closeCamera();
        textureView.setVisibility(View.INVISIBLE);
        callback.onResult(message);
    }

    public void closeCamera() {
        // Any capture still waiting gets an error first, because the session it needs is about to
        // be closed.
        previewReady = false;
        failCapture("拍摄已中断，请返回拍摄页重试");
        // Bumping the counter makes every callback and report tagged with an older id mismatch.
        sessionId++;
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        requestBuilder = null;
        if (cameraDevice != null) {
            // closeDevice closes each device at most once and records it in closedDevices.
            closeDevice(cameraDevice);
            cameraDevice = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    public void closeDevice(CameraDevice device) {
        // HashSet.add returns false for a device already in the set, so a repeated close is
        // skipped.
        if (closedDevices.add(device)) {
            device.close();
        }
    }

    public boolean takePicture(EncodeCallback encodeCallback) {
        // Returns false with no state changed when not ready; once past this line it always
        // returns true, and failures are reported through the callback instead.
        if (!isReadyForCapture() || imageReader == null || cameraDevice == null) return false;
        pendingCallback = encodeCallback;
        int snapshotCount = ++captureCount;
        lastCaptureTime = System.currentTimeMillis();
        int snapshotSession = sessionId;
        try {
            CaptureRequest.Builder request = cameraDevice.createCaptureRequest(
                    CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(imageReader.getSurface());
            int rotation = textureView.getDisplay() == null ? 0 : textureView.getDisplay().getRotation();
            // rotation is the display rotation index 0 to 3. Example: sensor 90 with display
            // rotation 1 gives 0 on the back camera and 180 on the front; the modulo maps a
            // negative sum such as -270 to 90.
            int orientation = sensorOrientation + rotation * 90
                    * (preferredFacing == CameraCharacteristics.LENS_FACING_FRONT ? 1 : -1);
            request.set(CaptureRequest.JPEG_ORIENTATION, (orientation + 360) % 360);
            request.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
            request.set(CaptureRequest.CONTROL_AF_MODE, afMode);
            // Apply the same metering, flash, and zoom settings as repeating requests.
            applyRequestSettings(request);
            CaptureStateCallback stillCallback = new CaptureStateCallback(this, snapshotSession, snapshotCount, 0);
            pendingCapture = new DispatchRunnable(6, this, request, stillCallback);
            int snapshotFlashMode = flashMode;
            // A flash mode the device cannot do is treated as no flash and captures straight away.
            if (snapshotFlashMode != 0 && supportsFlashMode(snapshotFlashMode)) {
                // When flash is enabled, wait until AE reports a stable state.
                awaitingAe = true;
                captureInFlight = false;
                // The precapture trigger is sent once on a copy of the preview request, then reset
                // to IDLE so later builds of this builder do not start it again.
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                captureSession.capture(requestBuilder.build(), new CaptureStateCallback(this, snapshotSession, snapshotCount, 1), handler);
                requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                        CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
            } else {
                DispatchRunnable pending = pendingCapture;
                pendingCapture = null;
                // Cleared before run, so a capture started from run cannot be overwritten by this
                // step.
                pending.run();
            }
            // Timeout for this shot, tied to its session and count, posted whichever path was
            // taken above.
            handler.postDelayed(new CallbackRunnable(snapshotSession, snapshotCount, 0, this), 10000);
        } catch (CameraAccessException | RuntimeException error) {
            Log.w("HomeCamera", "Cannot capture JPEG", error);
            failCapture("拍摄失败，请重试");
        }
        return true;
    }

    public void failCapture(String message) {
        awaitingAe = false;
        pendingCapture = null;
        // The callback is detached before it is invoked, so a second failCapture reports nothing
        // and a capture started from onError is not cleared.
        EncodeCallback failedCallback = pendingCallback;
        pendingCallback = null;
        if (failedCallback != null) failedCallback.onError(message);
    }

    /**
     * Edges are compared as long and short sides, so orientation does not matter. Example with
     * limits 1920 and 1440: 1920x1080 beats 1440x1080 by area; the first of equal areas is kept.
     * Throws when no size fits.
     */
    public static Size chooseMaxSizeWithin(Size[] sizes, int maxLongEdge, int maxShortEdge) {
        if (sizes.length == 0) throw new IllegalArgumentException("No camera sizes");
        Size largest = null;
        for (Size size : sizes) {
            int longEdge = Math.max(size.getWidth(), size.getHeight());
            int shortEdge = Math.min(size.getWidth(), size.getHeight());
            if (longEdge <= maxLongEdge && shortEdge <= maxShortEdge
                    && (largest == null
                    || (long) size.getWidth() * size.getHeight()
                    > (long) largest.getWidth() * largest.getHeight())) {
                largest = size;
            }
        }
        if (largest == null) throw new IllegalArgumentException("No concurrent camera size");
        return largest;
    }

    /**
     * Score is the absolute log of pixels over 8 MP plus 20 times the absolute log of aspect over
     * target aspect. Example with a 4:3 target: 3264x2448 scores about 0.001, 4000x3000 about 0.41
     * and 3840x2160 about 5.8, so 3264x2448 wins.
     */
    public static Size chooseSizeNearAspect(Size[] sizes, Size target) {
        double targetRatio = (double) target.getWidth() / target.getHeight();
        // Prefer sizes up to 12 MP that match the target aspect and are near 8 MP.
        Size best = null;
        double bestScore = Double.MAX_VALUE;
        for (Size size : sizes) {
            long pixels = (long) size.getWidth() * size.getHeight();
            if (pixels <= 12000000L) {
                double ratioPenalty = Math.abs(Math.log((double) size.getWidth() / size.getHeight()
                        / targetRatio)) * 20;
                double score = Math.abs(Math.log(pixels / 8e6)) + ratioPenalty;
                if (score < bestScore) {
                    best = size;
                    bestScore = score;
                }
            }
        }
        if (best != null) {
            return best;
        }
        // Otherwise take the smallest size.
        Size smallest = sizes[0];
        for (Size size : sizes) {
            if ((long) size.getWidth() * size.getHeight()
                    < (long) smallest.getWidth() * smallest.getHeight()) {
                smallest = size;
            }
        }
        return smallest;
    }

    /**
     * Sizes with any side above 1920 are skipped, and the area target is the view area capped at
     * 1920x1080.
     */
    public Size choosePreviewSize(Size[] choices) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        // Compensate for sensor rotation.
        if (sensorOrientation % 180 != 0) {
            int tmp = viewWidth;
            viewWidth = viewHeight;
            viewHeight = tmp;
        }
        final double targetRatio = 4.0 / 3.0;
        // Evaluate the best aspect-ratio and pixel-count tradeoff.
        Size best = null;
        double bestScore = Double.MAX_VALUE;
        // Example for a 1080x2340 view, target area 2073600: 1440x1080 scores about 0.29 and
        // 1920x1080 about 2.88, so 1440x1080 is chosen.
        for (Size size : choices) {
            if (size.getWidth() > 1920 || size.getHeight() > 1920) continue;
            double ratioPenalty = Math.abs(Math.log((double) Math.max(size.getWidth(), size.getHeight())
                    / Math.min(size.getWidth(), size.getHeight()) / targetRatio)) * 10; // 長短辺比を優先
            double energyPenalty = Math.abs(Math.log((double) size.getWidth() * size.getHeight()
                    / Math.min((long) viewWidth * viewHeight, 1920L * 1080L)));         // 画面近傍を優先
            double score = ratioPenalty + energyPenalty;
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        // When all sizes are skipped, the first size offered is used.
        return best == null ? choices[0] : best;
    }

    public void updateTransform() {
        if (previewSize == null || textureView.getWidth() == 0 || textureView.getHeight() == 0) return;
        int rotation = textureView.getDisplay() == null ? 0 : textureView.getDisplay().getRotation();
        // Scale the buffer-aspect rectangle (gw x gh) so it covers the view,
        // then undo the display rotation around the view centre.
        float bufferRatio = sensorOrientation % 180 == 0
                ? (float) previewSize.getWidth() / previewSize.getHeight()
                : (float) previewSize.getHeight() / previewSize.getWidth();
        float gw = 1f, gh = 1f / bufferRatio;
        // The larger of the two factors makes the buffer cover the whole view, cropping the
        // overflow. Example with a 1080x2340 view at rotation 0 and ratio 0.75: the scale is 1755,
        // giving 1755x2340 and n equal to 1.625 and 1.0.
        float scale = Math.max(textureView.getWidth() / (rotation % 2 == 0 ? gw : gh),
                textureView.getHeight() / (rotation % 2 == 0 ? gh : gw));
        gw *= scale;
        gh *= scale;
        float[] n = {gw / textureView.getWidth(), gh / textureView.getHeight()};
        Matrix m = new Matrix();
        m.setScale(n[0], n[1], textureView.getWidth() / 2f, textureView.getHeight() / 2f);
        m.postRotate(-rotation * 90f, textureView.getWidth() / 2f, textureView.getHeight() / 2f);
        textureView.setTransform(m);
    }

}
