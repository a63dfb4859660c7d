package com.dorrato.dgncamera.home;

public final class ImageEditorAction implements Runnable {
    public final int action;
    public final ImageEditorActivity activity;

    public ImageEditorAction(ImageEditorActivity imageEditorActivity, int i) {
        this.action = i;
        this.activity = imageEditorActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.layerTools.refreshControls(this.activity.layerTools.document, this.activity.layerTools.interactive);
                return;
            case 1:
                this.activity.switchTab(5);
                return;
            case 2:
                this.activity.switchTab(6);
                return;
            case 3:
                this.activity.switchTab(7);
                return;
            case 4:
                this.activity.model.saveDraft(false);
                return;
            case 5:
                this.activity.model.saveDraft(true);
                return;
            case 6: {
                // Resets the four adjustments; filter and strength stay.
                if (!this.activity.ready()) return;
                EditState edit = this.activity.state.copy();
                edit.warmth = 0; edit.saturation = 0; edit.contrast = 0; edit.brightness = 0;
                this.activity.model.applyOperation(edit);
                return;
            }
            case 7: {
                // Turns a quarter (backwards when mirrored) and turns the crop box with the image.
                if (!this.activity.ready()) return;
                EditState edit = this.activity.state.copy();
                edit.rotation = (edit.rotation + (edit.mirror ? 3 : 1)) % 4;
                float left = edit.cropLeft, top = edit.cropTop, right = edit.cropRight;
                edit.cropLeft = 1f - edit.cropBottom; edit.cropTop = left; edit.cropRight = 1f - top; edit.cropBottom = right;
                edit.aspect = -1f;
                this.activity.model.applyOperation(edit);
                return;
            }
            case 8:
            case 9: {
                if (!this.activity.ready()) return;
                EditState edit = this.activity.state.copy();
                edit.flip(this.action == 8);
                this.activity.model.applyOperation(edit);
                return;
            }
            case 10: {
                if (!this.activity.ready()) return;
                EditState edit = this.activity.state.copy();
                edit.rotation = 0; edit.mirror = false;
                edit.cropTop = 0f; edit.cropLeft = 0f; edit.cropBottom = 1f; edit.cropRight = 1f; edit.aspect = -1f;
                this.activity.model.applyOperation(edit);
                return;
            }
            case 11:
                this.activity.model.saveDraft(false);
                return;
            case 12:
                this.activity.saveOptions();
                return;
            case 13:
                this.activity.finish();
                return;
            default:
                this.activity.pickEditorBackground();
                return;
        }
    }
}
