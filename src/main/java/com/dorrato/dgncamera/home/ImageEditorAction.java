/*
 * Wraps fifteen ImageEditorActivity operations as Runnables so they can be passed wherever a task
 * is expected, with the action code choosing which one runs. Codes 0 to 12 call static helpers
 * that take the activity, code 13 finishes the activity, and any other code opens the background
 * picker.
 */
package com.dorrato.dgncamera.home;

public final class ImageEditorAction implements Runnable {
    public final int action;
    public final ImageEditorActivity activity;

    /**
     * Each instance holds the activity reference until the instance itself is released.
     */
    public ImageEditorAction(ImageEditorActivity imageEditorActivity, int i) {
        this.action = i;
        this.activity = imageEditorActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                ImageEditorActivity.refreshCanvas(this.activity);
                return;
            case 1:
                ImageEditorActivity.refreshLayers(this.activity);
                return;
            case 2:
                ImageEditorActivity.refreshToolbar(this.activity);
                return;
            case 3:
                ImageEditorActivity.refreshUndoState(this.activity);
                return;
            case 4:
                ImageEditorActivity.applyPendingEdit(this.activity);
                return;
            case 5:
                ImageEditorActivity.saveDraft(this.activity);
                return;
            case 6:
                ImageEditorActivity.restoreDraft(this.activity);
                return;
            case 7:
                ImageEditorActivity.exportImage(this.activity);
                return;
            case 8:
                ImageEditorActivity.showLayerPanel(this.activity);
                return;
            case 9:
                ImageEditorActivity.hideLayerPanel(this.activity);
                return;
            case 10:
                ImageEditorActivity.onImageLoaded(this.activity);
                return;
            case 11:
                ImageEditorActivity.onLoadFailed(this.activity);
                return;
            case 12:
                ImageEditorActivity.onSaveFinished(this.activity);
                return;
            case 13:
                // This ends the screen directly rather than through a helper.
                this.activity.finish();
                return;
            default:
                // Every code above 13 and every negative code lands here.
                this.activity.pickEditorBackground();
                return;
        }
    }
}
