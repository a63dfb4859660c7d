/*
 * Camera2 capture callback that plays one of two roles, chosen by kind. It ignores any event whose
 * frameId and sequence no longer equal the owner's sessionId and captureCount, so callbacks from
 * an older session or capture have no effect. Kind 0 stamps the start time and handles failures,
 * kind 1 forwards completed results to HomeCameraController.onAeResult, and events outside an
 * instance's role go to the superclass.
 */
package com.dorrato.dgncamera.home;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;

public final class CaptureStateCallback extends CameraCaptureSession.CaptureCallback {
    // 0 tracks start and failure, 1 handles completion.
    public final int kind;
    public final HomeCameraController owner;
    public final int frameId;
    public final int sequence;
    public CaptureStateCallback(HomeCameraController owner, int frameId, int sequence, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.frameId = frameId;
        this.sequence = sequence;
    }
    @Override public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frame) {
        if (kind != 0) {
            super.onCaptureStarted(session, request, timestamp, frame);
            return;
        }
        if (frameId == owner.sessionId && sequence == owner.captureCount) owner.lastCaptureTime = System.currentTimeMillis();
    }
    @Override public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
        if (kind != 1) {
            super.onCaptureCompleted(session, request, result);
            return;
        }
        // Completion is also dropped when no pendingCallback is waiting; otherwise captureInFlight
        // is set before the result is handed on.
        if (frameId != owner.sessionId || sequence != owner.captureCount || owner.pendingCallback == null) return;
        owner.captureInFlight = true;
        HomeCameraController.onAeResult(owner, result);
    }
    @Override public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, android.hardware.camera2.CaptureFailure failure) {
        if (kind != 0) {
            super.onCaptureFailed(session, request, failure);
            return;
        }
        if (frameId != owner.sessionId || sequence != owner.captureCount) return;
        owner.failCapture("拍摄失败，请重试");
        // After the failure is reported, an active controller clears errored and goes through a
        // full close and reopen of the camera.
        if (owner.active) {
            owner.errored = false;
            owner.closeCamera();
            owner.openCamera();
        }
    }
}
