package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * index is the item position captured when the listener was created. Action 0 handles the item
 * click, and anything else removes that item's watermark.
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
                BatchWatermarkActivity.onItemClick(this.activity, this.index, view);
                return;
            default:
                BatchWatermarkActivity.onRemoveWatermarkClick(this.activity, this.index, view);
                return;
        }
    }
}
