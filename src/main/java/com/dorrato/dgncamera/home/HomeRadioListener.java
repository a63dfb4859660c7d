/*
 * Radio group listener with two roles. Built with HomeActivity, it forwards the group, the checked
 * id and its two id arrays to onTimerChecked. Built with WatermarkSettings, it stores the checked
 * button's position as colorIndex and refreshes the preview.
 */
package com.dorrato.dgncamera.home;

import android.widget.RadioGroup;

public final class HomeRadioListener implements RadioGroup.OnCheckedChangeListener {
    public final int mode;
    public final Object host;
    public final int[] ids;
    public final Object callback;

    public HomeRadioListener(HomeActivity host, int[] ids, int[] callback) {
        this.mode = 0;
        this.host = host;
        this.ids = ids;
        this.callback = callback;
    }

    public HomeRadioListener(int[] ids, WatermarkSettings host, WatermarkPreviewUpdater callback) {
        this.mode = 1;
        this.ids = ids;
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (this.mode) {
            case 0:
                ((HomeActivity) this.host).onTimerChecked(ids, (int[]) this.callback, group, checkedId);
                return;
            default: // 按选中按钮的位置更新设置，再刷新
                WatermarkSettings state = (WatermarkSettings) this.host;
                WatermarkPreviewUpdater callback = (WatermarkPreviewUpdater) this.callback;
                // Only the first four ids are compared, so ids needs at least four entries. An
                // unmatched id leaves colorIndex unchanged, but the preview still refreshes.
                for (int i = 0; i < 4; i++) {
                    if (ids[i] == checkedId) {
                        state.colorIndex = i;
                    }
                }
                callback.run();
                return;
        }
    }
}
