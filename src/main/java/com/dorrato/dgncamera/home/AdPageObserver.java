package com.dorrato.dgncamera.home;

import androidx.lifecycle.Observer;

import com.dorrato.dgncamera.activity.AdPageActivity;

/**
 * Forwards an observed value to the page that registered it, selected by kind: 3 hands the logo
 * and signature library state to WatermarkAssetsActivity.
 */
public final class AdPageObserver implements Observer {
    public final AdPageActivity activity;
    public final int kind;

    public AdPageObserver(AdPageActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (kind) {
            case 3:
                WatermarkAssetsActivity.updateState((WatermarkAssetsActivity) activity, (AssetState) obj);
                return;
        }
    }
}
