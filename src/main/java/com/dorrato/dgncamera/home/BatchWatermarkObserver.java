package com.dorrato.dgncamera.home;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

public final class BatchWatermarkObserver implements Observer {
    // Selects which observed value is forwarded to the activity.
    public final int action;
    public final BatchWatermarkActivity activity;

    public BatchWatermarkObserver(BatchWatermarkActivity batchWatermarkActivity, int action) {
        this.action = action;
        activity = batchWatermarkActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (action) {
            case 0:
                BatchWatermarkActivity.onFilesChanged(activity, (String[]) obj);
                return;
            case 1:
                BatchWatermarkActivity.onDraftInfoChanged(activity, (DraftInfo) obj);
                return;
            case 2:
                BatchWatermarkActivity.onResultChanged(activity, (BatchResult) obj);
                return;
            default:
                BatchWatermarkActivity.onItemsChanged(activity, (ArrayList) obj);
                return;
        }
    }
}
