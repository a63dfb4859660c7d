/*
 * androidx lifecycle Observer that forwards each emitted value to one BatchWatermarkActivity
 * handler, cast to the type that handler takes: a String array, a LoadedBitmap, a DraftInfo or an
 * ArrayList.
 */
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

    /**
     * The cast is unchecked, so the observer must watch data of the type its action expects; a
     * null value passes the cast and reaches the handler as null.
     */
    @Override
    public final void onChanged(Object obj) {
        switch (action) {
            case 0:
                activity.onLogoPicked((String[]) obj);
                return;
            case 1:
                activity.onPreviewLoaded((LoadedBitmap) obj);
                return;
            case 2:
                activity.onTaskState((DraftInfo) obj);
                return;
            default:
                activity.onHistoryLoaded((ArrayList) obj);
                return;
        }
    }
}
