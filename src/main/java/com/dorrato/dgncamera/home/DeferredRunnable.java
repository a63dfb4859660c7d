package com.dorrato.dgncamera.home;

/**
 * Runnable passing a float value to its target.
 * mode 0: image editor, mode 1: editor panel, other modes: video player.
 */
public final class DeferredRunnable implements Runnable {

    public final int mode;
    public final Object target;
    public final float value;

    public DeferredRunnable(Object target, float value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        // The meaning of value depends on mode: crop ratio, opacity, or an argument passed
        // unchanged to j_2.l. target must match the mode's type or run throws ClassCastException.
        switch (this.mode) {
        case 0:
            ImageEditorActivity.applyCropRatio((ImageEditorActivity) this.target, this.value);
            break;
        case 1:
            EditorToolPanel panel = (EditorToolPanel) this.target;
            // Opacity is applied through updateDocument rather than set on a layer directly.
            panel.updateDocument(new OpacityApplier(this.value));
            break;
        default:
            com.sigmob.sdk.videoplayer.j_2.l((com.sigmob.sdk.videoplayer.j_2) this.target, this.value);
            break;
        }
    }
}
