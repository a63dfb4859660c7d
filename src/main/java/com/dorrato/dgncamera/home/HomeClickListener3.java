/*
 * Routes a click to one of three HomeActivity watermark handlers, passing the WatermarkSettings
 * given at construction together with the clicked view.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class HomeClickListener3 implements View.OnClickListener {
    public final int action;
    public final HomeActivity activity;
    public final WatermarkSettings watermark;

    public HomeClickListener3(HomeActivity activity, WatermarkSettings watermark, int action) {
        this.action = action;
        this.activity = activity;
        this.watermark = watermark;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                activity.openWatermarkStyle(watermark, view);
                break;
            case 1:
                activity.openWatermarkImages(view, watermark);
                break;
            // Action 2 and any code other than 0 or 1 save the settings.
            default:
                activity.saveWatermarkSettings(watermark, view);
                break;
        }
    }
}
