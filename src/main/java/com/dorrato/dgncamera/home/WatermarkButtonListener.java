/*
 * Forwards a preset button click to WatermarkPresetsActivity with the preset's position and text.
 * The constructor's argument order picks the mode: (position, text) makes a copy listener, and
 * (text, position) makes a delete-confirmation listener.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class WatermarkButtonListener implements
        View.OnClickListener {

    public final int mode;

    public final WatermarkPresetsActivity activity;

    public final String text;

    public final int position;

    public WatermarkButtonListener(WatermarkPresetsActivity activity, int position, String text) {
        this.mode = 0;
        this.activity = activity;
        this.position = position;
        this.text = text;
    }

    public WatermarkButtonListener(WatermarkPresetsActivity activity, String text, int position) {
        this.mode = 1;
        this.activity = activity;
        this.text = text;
        this.position = position;
    }

    @Override
    public void onClick(View view) {

        // Only the constructors set mode, to 0 or 1, so default always means delete confirmation.
        switch (mode) {
            case 0:
            {
                    String val = text;
                    activity.copyPreset(position, val, view);
                    return;
            }

        default:
            {
                    String val = text;
                    activity.confirmDelete(val, position, view);
                    return;
            }
        }
    }

}
