package com.dorrato.dgncamera.home;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

/**
 * Listens to completed preview frames for a HomeCameraController. Frames from a session other than
 * the controller's current one, or that arrive while it is inactive, are dropped. For current
 * frames it signals preview readiness once and, while an exposure wait and a capture are both
 * pending, hands the result to onAeResult.
 */
public final class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {

    public final HomeCameraController camera;

    public CameraCaptureCallback(HomeCameraController cameraPreview) {
        this.camera = cameraPreview;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
        HomeCameraController cameraPreview = this.camera;
        CameraCaptureSession currentSession = cameraPreview.captureSession;
        if (cameraCaptureSession != currentSession || !cameraPreview.active) {
            return;
        }
        // The flag makes the preview-ready callback (onCancel) fire only on the first completed frame.
        if (!cameraPreview.previewReady) {
            cameraPreview.previewReady = true;
            cameraPreview.callback.onCancel();
        }
        if (cameraPreview.awaitingAe && cameraPreview.captureInFlight) {
            HomeCameraController.onAeResult(cameraPreview, totalCaptureResult);
        }
    }
}
