/*
 * Routes a click on a watermark image slot to HomeActivity. The constructor that takes the slot
 * before the settings makes the click pick an image for that slot; the one that takes the settings
 * first makes it clear that slot. Both pass the clicked view and the settings along.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class HomeClickListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final int slot;
    public final WatermarkSettings settings;
    public final int mode;

    public HomeClickListener(HomeActivity homeActivity, int slot, WatermarkSettings watermarkSettings) {
        this.mode = 0;
        this.activity = homeActivity;
        this.slot = slot;
        this.settings = watermarkSettings;
    }

    public HomeClickListener(HomeActivity homeActivity, WatermarkSettings watermarkSettings, int slot) {
        this.mode = 1;
        this.activity = homeActivity;
        this.settings = watermarkSettings;
        this.slot = slot;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.pickWatermarkImage(this.slot, view, this.settings);
                break;
            default:
                this.activity.clearWatermarkImageSlot(this.settings, this.slot, view);
                break;
        }
    }
}
