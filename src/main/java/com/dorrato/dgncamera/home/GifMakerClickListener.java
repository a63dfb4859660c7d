package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Dispatches clicks by action. 0 picks images, 1 removes a frame, 2 moves a frame, 3 resizes and 4
 * creates the GIF. Any other value picks the background.
 */
public final class GifMakerClickListener implements View.OnClickListener {
    public final int action;
    public final GifMakerActivity activity;

    public GifMakerClickListener(GifMakerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.back();
                return;
            case 1:
                this.activity.draftMenu();
                return;
            case 2:
                this.activity.addPhotos();
                return;
            case 3:
                if (!this.activity.busy) this.activity.model.runTask(new GifMakerAction(this.activity.model, 4), "GIF 预览已生成");
                return;
            case 4:
                if (!this.activity.busy && this.activity.valid()) this.activity.model.runTask(new GifMakerAction(this.activity.model, 4), "GIF 预览已生成");
                return;
            default:
                this.activity.exportGif();
                return;
        }
    }
}
