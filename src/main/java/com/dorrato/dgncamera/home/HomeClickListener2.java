/*
 * Lets one listener class serve many HomeActivity buttons, with the kind chosen at construction
 * deciding which action a click runs. Kinds 0 to 14 forward to activity methods, mostly with the
 * clicked view; kinds 9 and 11 ignore the view. Kinds 15 to 17 and the default start the batch
 * watermark, compression, collage and GIF maker screens with the boolean extra "history" set to
 * true. Any kind above 17 therefore opens GifMakerActivity.
 */
package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.view.View;

/** Routes HomeActivity button clicks by kind. */
public final class HomeClickListener2 implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;

    public HomeClickListener2(HomeActivity target, int kind) {
        this.kind = kind;
        activity = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: activity.onZoomClicked(v); break;
            case 1: activity.openCameraSettings(v); break;
            case 2: activity.closeZoomSettings(v); break;
            case 3: activity.closeWatermarkDialog(v); break;
            case 4: activity.closeCameraSettings(v); break;
            case 5: activity.closeSettingsDialog(v); break;
            case 6: activity.onAlbumClicked(v); break;
            case 7: activity.onSettingsClicked(v); break;
            case 8: activity.onToolsClicked(v); break;
            case 9: activity.showWatermarkTemplates(); break;
            case 10: activity.onShutterClicked(v); break;
            case 11: activity.showWatermarkEditor(); break;
            case 12: activity.onCameraAccessClicked(v); break;
            case 13: activity.onSwitchCameraClicked(v); break;
            case 14: activity.onCaptureButtonClicked(v); break;
            case 15: activity.startActivity(new Intent(activity, BatchWatermarkActivity.class).putExtra("history", true)); break;
            case 16: activity.startActivity(new Intent(activity, ImageCompressionActivity.class).putExtra("history", true)); break;
            case 17: activity.startActivity(new Intent(activity, AlbumCollageActivity.class).putExtra("history", true)); break;
            default: activity.startActivity(new Intent(activity, GifMakerActivity.class).putExtra("history", true)); break;
        }
    }
}
