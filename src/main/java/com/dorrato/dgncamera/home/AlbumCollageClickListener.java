/*
 * Routes a view click to one of five static AlbumCollageActivity handlers, chosen by the action
 * code fixed at construction: 0 save, 1 theme, 2 mode, 3 share, and any other value picks photos.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class AlbumCollageClickListener implements View.OnClickListener {
    public final int action;
    public final AlbumCollageActivity activity; // 所属Activity

    public AlbumCollageClickListener(AlbumCollageActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Because default catches every unmatched code, an unexpected action value still calls
        // onPickPhotosClick instead of being ignored.
        switch (this.action) {
            case 0:
                AlbumCollageActivity.onSaveClick(this.activity, view);
                return;
            case 1:
                AlbumCollageActivity.onThemeClick(this.activity, view);
                return;
            case 2:
                AlbumCollageActivity.onModeClick(this.activity, view);
                return;
            case 3:
                AlbumCollageActivity.onShareClick(this.activity, view);
                return;
            default:
                AlbumCollageActivity.onPickPhotosClick(this.activity, view);
                return;
        }
    }
}
