/*
 * Click listener that routes one button of the batch watermark screen to its activity handler:
 * action 0 is back, 1 is history, and any other value starts the batch through
 * onStartClickInternal.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class BatchWatermarkClickListener2 implements android.view.View.OnClickListener {
    // Selects which activity click handler is called.
    public final int action;
    public final BatchWatermarkActivity activity;

    public BatchWatermarkClickListener2(BatchWatermarkActivity batchWatermarkActivity, int action) {
        this.action = action;
        activity = batchWatermarkActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                activity.onBackClick(view);
                return;
            case 1:
                activity.onHistoryClick(view);
                return;
            default:
                activity.onStartClickInternal(view);
                return;
        }
    }
}
