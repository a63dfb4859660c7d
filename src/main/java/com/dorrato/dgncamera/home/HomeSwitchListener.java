/*
 * Carries a watermark row's settings, position and view, so a switch change reaches HomeActivity
 * with that context. Kind 0 goes to onWatermarkVisibleToggled and every other kind goes to
 * onWatermarkImageVisibleChanged. The row data is final, so the listener keeps reporting the item
 * it was built with.
 */
package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.CompoundButton;

/** Forwards switch changes of a watermark row to HomeActivity, selected by kind. */
public final class HomeSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final HomeActivity activity;
    public final WatermarkSettings item;
    public final int position;
    public final View view;

    public HomeSwitchListener(HomeActivity activity, WatermarkSettings item, int position, View view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.item = item;
        this.position = position;
        this.view = view;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        switch (kind) {
            case 0: activity.onWatermarkVisibleToggled(item, position, view, button, checked); break;
            default: activity.onWatermarkImageVisibleChanged(item, position, view, button, checked); break;
        }
    }
}
