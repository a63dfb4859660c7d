package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * One listener class serves several buttons. Action 0 goes back, 1 opens the draft menu, 2 the
 * export options and 3 the enlarged preview. Any other value opens the photo picker.
 */
public final class AlbumCollageClickListener implements View.OnClickListener {
    public final int action;
    public final AlbumCollageActivity activity; // 所属Activity

    public AlbumCollageClickListener(AlbumCollageActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.onBackClicked(view);
                return;
            case 1:
                this.activity.onDraftMenuClicked(view);
                return;
            case 2:
                this.activity.onExportClicked(view);
                return;
            case 3:
                this.activity.onPreviewClicked(view);
                return;
            default:
                this.activity.onAddPhotosClicked(view);
                return;
        }
    }
}
