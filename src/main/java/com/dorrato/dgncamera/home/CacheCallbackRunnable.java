/*
 * Handles the completion of one dual-camera photo save. LruCache.onData creates two of these per
 * save, one for success (kind 0) and one for failure (kind 1). Both carry the session id that was
 * current when the save started. A result whose id no longer matches the controller's sessionId is
 * dropped, so late saves from an abandoned session cannot change the current one.
 */
package com.dorrato.dgncamera.home;

/**
 * Completion callbacks for a dual-camera save; ignored once the session has changed.
 */
public final class CacheCallbackRunnable implements Runnable {
    public final int kind;
    public final LruCache owner;
    public final int index;

    public CacheCallbackRunnable(LruCache owner, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DualCameraController ui = (DualCameraController) owner.storage;
                if (this.index != ui.sessionId) return;
                // layoutCount counts finished saves. With concurrent capture the first save brings
                // it to 1 and returns early. The second save brings it to 2 and continues.
                int finished = ++ui.layoutCount;
                if (ui.concurrentSupported && finished < 2) return;
                ui.savingPhoto = false;
                if (ui.dualModel.bothPhotosExist()) {
                    ui.composeWatermark();
                } else if (!ui.concurrentSupported) {
                    ui.frontFirst = true;
                    ui.cancelCapture();
                    ui.startCapture();
                    ui.layoutPreviews();
                }
                ui.refreshControls();
                ui.homeState.activity.updateCamera();
                return;
            }
            default: {
                DualCameraController ui = (DualCameraController) owner.storage;
                if (this.index != ui.sessionId) return;
                // On failure the saving flag is cleared before capture is restarted, so the
                // controls stop treating a save as in progress.
                ui.savingPhoto = false;
                ui.cancelCapture();
                ui.startCapture();
                return;
            }
        }
    }
}
