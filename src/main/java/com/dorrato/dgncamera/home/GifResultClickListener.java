/*
 * Routes a click to one of four static GifResultActivity handlers by action: 0 is preview, 1
 * share, 2 view, and any other value close; each handler receives the activity and the clicked
 * view.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

/** GIF结果页点击监听器，按动作编号分发。 */
public final class GifResultClickListener implements View.OnClickListener {
    public final int action;
    public final GifResultActivity activity;
    public GifResultClickListener(GifResultActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: GifResultActivity.onPreviewClick(activity, view); break;
            case 1: GifResultActivity.onShareClick(activity, view); break;
            case 2: GifResultActivity.onViewClick(activity, view); break;
            default: GifResultActivity.onCloseClick(activity, view); break;
        }
    }
}
