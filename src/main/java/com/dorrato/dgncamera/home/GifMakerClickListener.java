/*
 * Routes a click to one of six static GifMakerActivity handlers by action code: 0 pick images, 1
 * remove frame, 2 move frame, 3 resize, 4 create GIF, and any other value picks a background.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class GifMakerClickListener implements View.OnClickListener {
    public final int action;
    public final GifMakerActivity activity;

    public GifMakerClickListener(GifMakerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Only the code and the activity decide which handler runs, so one listener can be shared
        // by several views.
        switch (this.action) {
            case 0:
                GifMakerActivity.onPickImagesClick(this.activity, view);
                return;
            case 1:
                GifMakerActivity.onRemoveFrameClick(this.activity, view);
                return;
            case 2:
                GifMakerActivity.onMoveFrameClick(this.activity, view);
                return;
            case 3:
                GifMakerActivity.onResizeClick(this.activity, view);
                return;
            case 4:
                GifMakerActivity.onCreateGifClick(this.activity, view);
                return;
            default:
                GifMakerActivity.onBackgroundClick(this.activity, view);
                return;
        }
    }
}
