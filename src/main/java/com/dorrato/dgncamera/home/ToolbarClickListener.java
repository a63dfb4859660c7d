/*
 * Routes ImageCompressionActivity toolbar clicks by mode to a static handler, passing the activity
 * and the clicked view. Mode 0 exports and mode 1 crops; every other mode goes back, so an
 * unexpected mode acts as the back button.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Click listener forwarding to ImageCompressionActivity.
 */
public final class ToolbarClickListener implements View.OnClickListener {

    public final int mode;
    public final ImageCompressionActivity activity;

    public ToolbarClickListener(ImageCompressionActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
        case 0:
            ImageCompressionActivity.onExportClick(this.activity, view);
            break;
        case 1:
            ImageCompressionActivity.onCropClick(this.activity, view);
            break;
        default:
            ImageCompressionActivity.onBackClick(this.activity, view);
            break;
        }
    }
}
