/*
 * Activity result callback shared by two launchers: action 0 treats the result as a picked Uri,
 * and any other action treats it as a permission grant.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final class ImageCompressionResultCallback implements ActivityResultCallback {
    // 0 handles a picked Uri, anything else a permission result.
    public final int action;
    public final ImageCompressionActivity activity;

    public ImageCompressionResultCallback(ImageCompressionActivity imageCompressionActivity, int action) {
        this.action = action;
        this.activity = imageCompressionActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.action) {
            case 0:
                ImageCompressionActivity.onImagePicked(this.activity, (Uri) obj);
                return;
            default:
                ImageCompressionActivity.onPermissionResult(this.activity, (Boolean) obj);
                return;
        }
    }
}
