package com.dorrato.dgncamera.home;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

public final class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {

    public final CameraPreview camera;

    public CameraCaptureCallback(CameraPreview cameraPreview) {
        this.camera = cameraPreview;
    }

    @Override
    public final void onCaptureCompleted(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, TotalCaptureResult totalCaptureResult) {
        CameraPreview cameraPreview = this.camera;
        CameraCaptureSession currentSession = cameraPreview.captureSession;
        // Results from an older session or after the preview stopped are ignored.
        if (cameraCaptureSession != currentSession || !cameraPreview.active) {
            return;
        }
        // The flag makes onPreviewReady fire only on the first completed frame.
        if (!cameraPreview.previewReady) {
            cameraPreview.previewReady = true;
            cameraPreview.callback.onPreviewReady();
        }
        // AE results are only passed on while waiting for exposure and a capture is in progress.
        if (cameraPreview.awaitingAe && cameraPreview.captureInFlight) {
            CameraPreview.onAeResult(cameraPreview, totalCaptureResult);
        }
    }
}
