/*
 * Seek bar listener for one image adjustment that shows the current value in a label. On a user
 * drag it takes a snapshot of the edit state at touch start, updates that snapshot on each move to
 * refresh the preview, and commits it on release.
 */
package com.dorrato.dgncamera.home;

import android.widget.SeekBar;
import android.widget.TextView;

public final class ImageEditorSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    // Parameters captured when the user starts dragging; committed on release.
    public EditState pendingParams;
    public final ImageEditorActivity activity;
    // 0 shows the raw progress, otherwise progress is centred around 100.
    public final int adjustment;
    public final TextView valueLabel;

    public ImageEditorSeekBarListener(ImageEditorActivity imageEditorActivity, int adjustment, TextView textView) {
        this.activity = imageEditorActivity;
        this.adjustment = adjustment;
        this.valueLabel = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String valueOf;
        if (this.adjustment != 0) {
            progress -= 100;
        }
        if (progress <= 0 || this.adjustment == 0) {
            valueOf = String.valueOf(progress);
        } else {
            valueOf = a1.StringHelper.prefixed(progress, "+");
        }
        this.valueLabel.setText(valueOf);
        // Changes made by code only update the label.
        if (!fromUser) {
            return;
        }
        ImageEditorActivity imageEditorActivity = this.activity;
        // User changes are ignored while an apply is running or before a source image is loaded.
        if (ImageEditorActivity.isApplying(imageEditorActivity) || !ImageEditorActivity.hasSourceImage(imageEditorActivity)) {
            return;
        }
        EditState params = this.pendingParams;
        // With no drag in progress, such as a keyboard step, the change goes to a fresh snapshot
        // that is committed at once.
        if (params == null) {
            params = ImageEditorActivity.getEditState(imageEditorActivity).snapshot();
            // Gets the shifted value, e.g. -30, not the raw bar position.
            ImageEditorActivity.applyAdjustment(imageEditorActivity, params, this.adjustment, progress);
            ImageEditorActivity.getModel(imageEditorActivity).commit(params);
            return;
        }
        // During a drag the same snapshot is changed on each move, and only the preview updates
        // until release.
        ImageEditorActivity.applyAdjustment(imageEditorActivity, params, this.adjustment, progress);
        final ImageEditorModel imageEditorModel = ImageEditorActivity.getModel(imageEditorActivity);
        final EditState editParams = this.pendingParams;
        // The preview is skipped while saving or with no source, but the snapshot has already been
        // changed and is still committed on release.
        if (imageEditorModel.saving || imageEditorModel.source == null) {
            return;
        }
        imageEditorModel.updatePreview(editParams);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Later moves edit this snapshot, not the state read here.
        this.pendingParams = ImageEditorActivity.getEditState(this.activity).snapshot();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.pendingParams != null) {
            ImageEditorActivity.getModel(this.activity).commit(this.pendingParams);
            // Cleared so that later changes outside a drag are committed at once.
            this.pendingParams = null;
        }
    }
}
