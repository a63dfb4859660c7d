package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.view.View;

/** Routes HomeActivity button clicks by kind. */
public final class HomeClickListener2 implements View.OnClickListener {
    public final int kind;
    public final HomeActivity activity;

    /**
     * Arguments come as (target, kind), the reverse of the field order.
     */
    public HomeClickListener2(HomeActivity target, int kind) {
        this.kind = kind;
        activity = target;
    }

    @Override
    public final void onClick(View v) {
        // Each kind maps to one HomeActivity handler that receives the clicked view. Kinds 15 to
        // 17 and the default open a tool screen with "history" set to true. Any kind above 17
        // opens GifMakerActivity, so a new kind must be added before default.
        switch (kind) {
            case 0: HomeActivity.openZoomPanel(activity, v); break;
            case 1: HomeActivity.openWatermarkConfig(activity, v); break;
            case 2: HomeActivity.applyZoom(activity, v); break;
            case 3: HomeActivity.closeWatermarkConfig(activity, v); break;
            case 4: HomeActivity.closeCameraSettings(activity, v); break;
            case 5: HomeActivity.closeZoomPanel(activity, v); break;
            case 6: HomeActivity.openAlbum(activity, v); break;
            case 7: HomeActivity.openAppSettings(activity, v); break;
            case 8: HomeActivity.openToolsMenu(activity, v); break;
            case 9: HomeActivity.showTemplateMenu(activity, v); break;
            case 10: HomeActivity.addTextWatermark(activity, v); break;
            case 11: HomeActivity.openWatermarkEditor(activity, v); break;
            case 12: HomeActivity.openCameraAccess(activity, v); break;
            case 13: HomeActivity.onToolButtonClick(activity, v); break;
            case 14: HomeActivity.onPanelButtonClick(activity, v); break;
            case 15: activity.startActivity(new Intent(activity, BatchWatermarkActivity.class).putExtra("history", true)); break;
            case 16: activity.startActivity(new Intent(activity, ImageCompressionActivity.class).putExtra("history", true)); break;
            case 17: activity.startActivity(new Intent(activity, AlbumCollageActivity.class).putExtra("history", true)); break;
            default: activity.startActivity(new Intent(activity, GifMakerActivity.class).putExtra("history", true)); break;
        }
    }
}
