/*
 * Starts the two-camera session once both preview slots are idle, re-posting itself on the main
 * handler every 50 ms until they are. Slot 0 gets the back lens and slot 1 the front lens, each
 * with the controller's camera id and low-resolution flag. Then slotsAssigned is set and
 * startCapture runs.
 */
package com.dorrato.dgncamera.home;

import android.hardware.camera2.CameraMetadata;

public final class CameraStartTask implements Runnable {

    public final DualCameraController owner;

    public final int generation;

    public final int restart;

    public CameraStartTask(DualCameraController owner, int generation, int restart) {
        this.owner = owner;
        this.generation = generation;
        this.restart = restart;
    }

    @Override
    public void run() {
        HomeCameraController[] slots = owner.slots;
        // A task built for an older session id or restart count returns silently, so only the
        // latest scheduled start can assign cameras.
        if (owner.destroyed || generation != owner.sessionId || restart != owner.restartCounter) {
            return;
        }
        if (!slots[0].isIdle() || !slots[1].isIdle()) {
            owner.mainHandler.postDelayed(this, 50);
            return;
        }
        for (int i = 0; i < 2; i++) {
            HomeCameraController preview = slots[i];
            String id = owner.cameraIds[i];
            int facing = i == 0 ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT;
            boolean lowRes = owner.concurrentSupported;
            if (preview.active || preview.opening || preview.cameraDevice != null) {
                throw new IllegalStateException("Camera already active");
            }
            preview.cameraId = id;
            preview.preferredFacing = facing;
            preview.lowResMode = lowRes;
        }
        owner.slotsAssigned = true;
        owner.startCapture();
    }

}
