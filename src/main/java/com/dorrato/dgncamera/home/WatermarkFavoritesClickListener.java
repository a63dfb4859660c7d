/*
 * Binds a list index into clicks for WatermarkFavoritesActivity, so each row's view gets its own
 * listener with the index fixed at construction. Mode 0 dispatches a toggle for that index and any
 * other mode dispatches a select, both with the clicked view.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Indexed click listener forwarding to WatermarkFavoritesActivity.
 */
public final class WatermarkFavoritesClickListener implements View.OnClickListener {

    public final int mode;
    public final WatermarkFavoritesActivity activity;
    public final int index;

    public WatermarkFavoritesClickListener(WatermarkFavoritesActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
        case 0:
            WatermarkFavoritesActivity.dispatchToggle(this.activity, this.index, view);
            break;
        default:
            WatermarkFavoritesActivity.dispatchSelect(this.activity, this.index, view);
            break;
        }
    }
}
