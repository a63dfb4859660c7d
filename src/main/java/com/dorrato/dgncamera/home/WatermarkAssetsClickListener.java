/*
 * Routes clicks on the watermark assets screen to one of four static WatermarkAssetsActivity
 * handlers chosen by the action code, passing each the activity and the clicked view.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class WatermarkAssetsClickListener implements View.OnClickListener {
    public final int action;
    public final WatermarkAssetsActivity activity;

    public WatermarkAssetsClickListener(WatermarkAssetsActivity watermarkAssetsActivity, int i) {
        this.action = i;
        this.activity = watermarkAssetsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes 0 to 2 close the screen or import a logo or a signature, and any other code
        // refreshes instead of throwing.
        switch (this.action) {
            case 0:
                WatermarkAssetsActivity.close(this.activity, view);
                return;
            case 1:
                WatermarkAssetsActivity.importLogo(this.activity, view);
                return;
            case 2:
                WatermarkAssetsActivity.importSignature(this.activity, view);
                return;
            default:
                WatermarkAssetsActivity.refresh(this.activity, view);
                return;
        }
    }
}
