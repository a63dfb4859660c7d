/*
 * Routes clicks for one WorkDetailActivity to its handlers by kind, passing the clicked view
 * along. Kinds 0 to 5 map to back, reload, edit, share, delete confirmation and the viewer. One
 * class serves every button, so a new button needs a new kind here.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class WorkDetailClickListener implements View.OnClickListener {

    public WorkDetailClickListener(WorkDetailActivity workDetailActivity, int kind) {
        this.kind = kind;
        this.activity = workDetailActivity;
    }

    public final int kind;
    public final WorkDetailActivity activity;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.activity.goBack(view);
                return;
            case 1:
                this.activity.reloadClick(view);
                return;
            case 2:
                this.activity.editClick(view);
                return;
            case 3:
                this.activity.shareClick(view);
                return;
            case 4:
                this.activity.confirmDeleteClick(view);
                return;
            case 5:
                this.activity.viewerClick(view);
                return;
            // Every kind outside 0 to 5 lands here, so an unexpected kind toggles playback instead
            // of failing.
            default:
                this.activity.togglePlaybackClick(view);
                return;
        }
    }
}
