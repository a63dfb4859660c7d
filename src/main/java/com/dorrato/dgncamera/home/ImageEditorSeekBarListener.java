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
            valueOf = textutil.TextUtils2.concat(progress, "+");
        }
        this.valueLabel.setText(valueOf);
        if (!fromUser) {
            return;
        }
        ImageEditorActivity imageEditorActivity = this.activity;
        if (imageEditorActivity.syncing || !imageEditorActivity.ready()) {
            return;
        }
        EditState params = this.pendingParams;
        if (params == null) {
            params = imageEditorActivity.state.copy();
            imageEditorActivity.setValue(params, this.adjustment, progress);
            imageEditorActivity.model.applyOperation(params);
            return;
        }
        imageEditorActivity.setValue(params, this.adjustment, progress);
        final ImageEditorModel imageEditorModel = imageEditorActivity.model;
        final EditState editParams = this.pendingParams;
        if (imageEditorModel.exiting || imageEditorModel.bitmap == null) {
            return;
        }
        imageEditorModel.renderPreview(editParams);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.pendingParams = this.activity.state.copy();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.pendingParams != null) {
            this.activity.model.applyOperation(this.pendingParams);
            this.pendingParams = null;
        }
    }
}
