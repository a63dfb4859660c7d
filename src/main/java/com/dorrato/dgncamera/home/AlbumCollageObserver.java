package com.dorrato.dgncamera.home;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

/**
 * LiveData observer dispatching by action. Each code expects its own value type: 0 AlbumEvent, 1
 * AlbumCollageResult, 2 String, 3 StoredImage, and any other ArrayList. A mismatch throws
 * ClassCastException.
 */
public final class AlbumCollageObserver implements Observer {
    public final int action;
    public final AlbumCollageActivity activity; // 所属Activity

    public AlbumCollageObserver(AlbumCollageActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Object value) {
        switch (this.action) {
            case 0:
                this.activity.onStateChanged((AlbumEvent) value);
                return;
            case 1:
                this.activity.onPreviewRendered((AlbumCollageResult) value);
                return;
            case 2:
                this.activity.onDoneDialogDismissed((String) value);
                return;
            case 3:
                this.activity.onExportFinished((StoredImage) value);
                return;
            default:
                this.activity.onHistoryLoaded((ArrayList<String[]>) value);
                return;
        }
    }
}
