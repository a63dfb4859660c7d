package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Indexed click listener forwarding to ImageCompressionActivity.
 */
public final class ImageCompressionClickListener implements View.OnClickListener {

    public final int mode;
    public final ImageCompressionActivity activity;
    public final int index;

    public ImageCompressionClickListener(ImageCompressionActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        // Mode 0 selects the preview photo at index; every other value asks to re-pick the
        // failed item at index.
        switch (this.mode) {
        case 0:
            this.activity.selected = this.index; this.activity.buildForm(); this.activity.schedulePreview();
            break;
        default:
            this.activity.onReplaceClick(this.index, view);
            break;
        }
    }
}
