/*
 * Runnable that performs one BatchWatermarkActivity step, chosen by an action code fixed at
 * construction. Each run makes exactly one call on the activity and returns. It holds no state
 * besides the code and the activity reference, so the same instance can be run again to repeat the
 * same step.
 */
package com.dorrato.dgncamera.home;

public final class BatchWatermarkTask2 implements Runnable {
    public final int action;
    public final BatchWatermarkActivity activity; // 所属Activity

    public BatchWatermarkTask2(BatchWatermarkActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Codes 0 to 19 map to fixed steps. Any other value, including negatives, falls through to
        // browsePresets (code 20).
        switch (this.action) {
            case 0:
                this.activity.openFavorites();
                return;
            case 1:
                this.activity.presets();
                return;
            case 2:
                this.activity.savePreset();
                return;
            case 3:
                this.activity.onRetryFailedClick();
                return;
            case 4:
                this.activity.returnToForm();
                return;
            case 5:
                this.activity.runPreview();
                return;
            case 6:
                this.activity.savePresetAndBack();
                return;
            case 7:
                this.activity.onPickAssetClick();
                return;
            case 8:
                this.activity.clearLogo();
                return;
            case 9: // 结束当前页面
                // finish only asks the activity to close; the caller that ran this task keeps
                // executing until the framework tears the activity down.
                this.activity.finish();
                return;
            case 10:
                this.activity.onJpgSelected();
                return;
            case 11:
                this.activity.onPngSelected();
                return;
            case 12:
                this.activity.templates();
                return;
            case 13:
                this.activity.toggleFavorite();
                return;
            case 14:
                // Code 14 is separate from savePreset (2) and savePresetAndBack (6), so callers
                // must pick the code for the save variant they want.
                this.activity.saveEditedPreset();
                return;
            case 15:
                this.activity.onToggleTitleVisible();
                return;
            case 16:
                this.activity.browseFavorites();
                return;
            case 17:
                // finishStopping (17) is a different step from finish (9); only code 9 calls
                // Activity.finish directly.
                this.activity.finishStopping();
                return;
            case 18:
                this.activity.showTemplates();
                return;
            case 19:
                this.activity.onOpenSettingsClick();
                return;
            default:
                this.activity.browsePresets();
                return;
        }
    }
}
