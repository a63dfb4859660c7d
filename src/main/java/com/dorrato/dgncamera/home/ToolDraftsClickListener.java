/*
 * Maps three ToolDraftsActivity buttons onto its static handlers by mode: 0 goes back, 1
 * refreshes, and any other value triggers clean-all. The clicked view is passed through together
 * with the activity.
 */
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
        switch (this.mode) {
        case 0:
            ToolDraftsActivity.onBackClick(this.activity, view);
            break;
        case 1:
            ToolDraftsActivity.onRefreshClick(this.activity, view);
            break;
        default:
            ToolDraftsActivity.onCleanAllClick(this.activity, view);
            break;
        }
    }
}
