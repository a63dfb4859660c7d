package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Click listener forwarding to ToolDraftsActivity.
 */
public final class ToolDraftsClickListener implements View.OnClickListener {

    public final int mode;
    public final ToolDraftsActivity activity;

    public ToolDraftsClickListener(ToolDraftsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Mode 0 is back and 1 is refresh. Any other value runs clean-all, so an unexpected mode
        // ends up there.
        switch (this.mode) {
        case 0:
            this.activity.finish();
            break;
        case 1:
            this.activity.refresh();
            break;
        default:
            this.activity.confirm(null);
            break;
        }
    }
}
