package com.dorrato.dgncamera.home;

import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrato.dgncamera.activity.AdNavigationActivity;

import java.util.Locale;

/**
 * SeekBar listener that updates a label.
 * mode 0: GIF maker base duration, (progress + 1) * 100 passed to the seconds formatter.
 * other modes: home camera zoom, 1.0 + progress / 100, applied only for user changes.
 */
public final class ProgressLabelListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Fixed at construction; it decides which activity type the casts in onProgressChanged expect.
     * A mode that does not match the activity throws ClassCastException on the first progress
     * change.
     */
    public final int mode;
    public final AdNavigationActivity activity;
    public final TextView label;

    public ProgressLabelListener(AdNavigationActivity activity, TextView label, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
        switch (this.mode) {
        case 0:
            // Progress 0 maps to 100, so the duration passed on is never zero. For example,
            // progress 4 passes 500 to formatSeconds.
            label.setText("基础时长 " + GifMakerActivity.formatSeconds((GifMakerActivity) this.activity, (value + 1) * 100) + " 秒");
            break;
        default:
            HomeActivity home = (HomeActivity) this.activity;
            // Progress set from code changes neither the zoom nor the label.
            if (fromUser) {
                // Progress 0 gives zoom 1.0 and progress 50 gives 1.5.
                float zoom = 1f + value / 100f;
                home.setCameraZoom(zoom);
                // The label shows the preview's zoomRatio after applyCameraZoom, not the locally
                // computed zoom.
                label.setText(String.format(Locale.CHINA, "缩放 %.1f×", home.cameraPreview.zoom));
            }
            break;
        }
    }

    @Override public void onStartTrackingTouch(SeekBar s) {}
    @Override public void onStopTrackingTouch(SeekBar s) {}
}
