/*
 * Binds a chip's index into a click handler for ImageCompressionActivity, so one class serves both
 * chip rows. Mode 0 sends the index and clicked view to the quality chip handler, and any other
 * mode sends them to the size chip handler.
 */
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
        switch (this.mode) {
        case 0:
            ImageCompressionActivity.onQualityChipClick(this.activity, this.index, view);
            break;
        default:
            ImageCompressionActivity.onSizeChipClick(this.activity, this.index, view);
            break;
        }
    }
}
