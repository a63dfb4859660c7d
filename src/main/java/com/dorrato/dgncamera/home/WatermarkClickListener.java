/*
 * Handles a click on a watermark asset row. Action 0 applies the bound asset through
 * WatermarkAssetsActivity, and any other action asks to delete it. Both calls use the adapter's
 * activity.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class WatermarkClickListener implements View.OnClickListener {
  public final int action;
  public final WatermarkAssetAdapter host;
  public final WatermarkAsset item;
  public WatermarkClickListener(WatermarkAssetAdapter host, WatermarkAsset asset, int actionId) {
    this.action = actionId;
    this.host = host;
    this.item = asset;
  }

  @Override
  public final void onClick(View view) {
    switch (this.action) {
        case 0:
            WatermarkAssetsActivity.useAsset(host.activity, item);
            return;
        default:
            WatermarkAssetsActivity.requestDelete(host.activity, item);
    }
  }
}
