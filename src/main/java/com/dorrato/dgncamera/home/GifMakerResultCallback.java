/*
 * Sends activity results to GifMakerActivity: action 0 passes a list of picked images, 1 a
 * background Uri, and any other code a permission Boolean. A result of another type fails the
 * cast.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import java.util.List;

public final class GifMakerResultCallback implements ActivityResultCallback {
    public final int action;
    public final GifMakerActivity activity;

    public GifMakerResultCallback(GifMakerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        // Each code must match the launcher this callback was registered with.
        switch (this.action) {
            case 0:
                GifMakerActivity.onImagesPicked(this.activity, (List) result);
                return;
            case 1:
                GifMakerActivity.onBackgroundPicked(this.activity, (Uri) result);
                return;
            default:
                GifMakerActivity.onPermissionResult(this.activity, (Boolean) result);
                return;
        }
    }
}
