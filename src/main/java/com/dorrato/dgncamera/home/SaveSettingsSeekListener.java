/*
 * SeekBar listener that maps progress to one of two ToolSaveSettingsActivity values, chosen by
 * useHours, and saves only once tracking stops.
 */
package com.dorrato.dgncamera.home;

import android.widget.SeekBar;

// 拖动时只更新数值，拖动结束后再保存设置。
public final class SaveSettingsSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final ToolSaveSettingsActivity activity;
    public final boolean useHours;

    public SaveSettingsSeekListener(ToolSaveSettingsActivity activity, boolean useHours) {
        this.activity = activity;
        this.useHours = useHours;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // 只处理用户拖动，且跳过界面绑定期间的回调。
        if (fromUser && !ToolSaveSettingsActivity.isBinding(activity)) {
            // Progress is offset so that zero maps to each value's minimum: with useHours the
            // collage value is progress + 60, so 0 gives 60; otherwise the photo value is progress
            // + 1, so 0 gives 1.
            if (useHours) {
                ToolSaveSettingsActivity.setCollage(activity, progress + 60);
            } else {
                ToolSaveSettingsActivity.setPhoto(activity, progress + 1);
            }
            ToolSaveSettingsActivity.updateLabels(activity);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Unlike onProgressChanged this does not check fromUser, so any end of tracking outside
        // binding saves the settings.
        if (!ToolSaveSettingsActivity.isBinding(activity)) {
            ToolSaveSettingsActivity.saveSettings(activity);
        }
    }
}
