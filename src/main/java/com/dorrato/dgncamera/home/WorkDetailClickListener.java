package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Kinds 0–5 map to back, retry, edit, share, delete and viewer. Any other kind toggles playback.
 */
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
                WorkDetailActivity.onBackClick(this.activity, view);
                return;
            case 1:
                WorkDetailActivity.onRetryClick(this.activity, view);
                return;
            case 2:
                WorkDetailActivity.onEditClick(this.activity, view);
                return;
            case 3:
                WorkDetailActivity.onShareClick(this.activity, view);
                return;
            case 4:
                WorkDetailActivity.onDeleteClick(this.activity, view);
                return;
            case 5:
                WorkDetailActivity.onViewerClick(this.activity, view);
                return;
            default:
                WorkDetailActivity.onPlayToggleClick(this.activity, view);
                return;
        }
    }
}
