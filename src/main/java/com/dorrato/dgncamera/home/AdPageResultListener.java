/*
 * Adapts one activity reference to two framework callbacks. Window insets are handed to
 * GifResultActivity.applyWindowInsets, and activity results are routed by the action code chosen
 * at construction.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.dorrato.dgncamera.activity.AdPageActivity;

public final class AdPageResultListener implements OnApplyWindowInsetsListener, ActivityResultCallback {
    public final int action;
    public final AdPageActivity activity;

    public AdPageResultListener(AdPageActivity adPageActivity, int action) {
        this.action = action;
        this.activity = adPageActivity;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return GifResultActivity.applyWindowInsets((GifResultActivity) this.activity, view, insets);
    }

    @Override
    public void onActivityResult(Object obj) {
        // Action 1 expects a Uri result and a WatermarkAssetsActivity. Every other action expects
        // an ActivityResult and a WorkDetailActivity, and an activity of the wrong type ends in a
        // ClassCastException.
        switch (this.action) {
            case 1:
                WatermarkAssetsActivity.picked((WatermarkAssetsActivity) this.activity, (Uri) obj);
                return;
            default:
                ((WorkDetailActivity) this.activity).handleConsentResult((ActivityResult) obj);
                return;
        }
    }
}
