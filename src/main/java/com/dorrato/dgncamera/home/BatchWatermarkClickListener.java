package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * index is the item position captured when the listener was created. Action 0 re-picks a failed
 * result row, and anything else selects that photo for the preview.
 */
public final class BatchWatermarkClickListener implements View.OnClickListener {
    public final int action;
    public final BatchWatermarkActivity activity; // 所属Activity
    public final int index;

    public BatchWatermarkClickListener(BatchWatermarkActivity activity, int index, int action) {
        this.action = action;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.onReplaceRowClick(this.index, view);
                return;
            default:
                this.activity.onPreviewSelected(this.index, view);
                return;
        }
    }
}
