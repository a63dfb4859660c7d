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
        // Mode 0 is back and 1 is the task history. Any other value is start/pause.
        switch (this.mode) {
        case 0:
            this.activity.back();
            break;
        case 1:
            this.activity.history();
            break;
        default:
            this.activity.start();
            break;
        }
    }
}
