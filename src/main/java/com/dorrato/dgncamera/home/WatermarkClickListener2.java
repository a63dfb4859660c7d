/*
 * Forwards a preset click to WatermarkPresetsActivity with the stored position: mode 0 edits the
 * preset, and any other mode uses it.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class WatermarkClickListener2 implements
        View.OnClickListener {

    public final int mode;

    public final WatermarkPresetsActivity activity;

    public final int position;

    /**
     * Unlike WatermarkButtonListener, the caller passes mode in directly.
     */
    public WatermarkClickListener2(WatermarkPresetsActivity activity, int position, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void onClick(View view) {

        switch (mode) {
            case 0:
            {
                    activity.editPreset(position, view);
                    return;
            }

        default:
            {
                    activity.usePreset(position, view);
                    return;
            }
        }
    }

}
