/*
 * Adapts activity-result launchers and the text-input dialog to BatchWatermarkActivity methods.
 * For results, the action code picks both the target and the cast: 0 asset result, 1 picked image
 * Uri, 2 replacement Uri, 3 storage permission Boolean, 4 favorite result, anything else the
 * preset result.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import org.json.JSONException;

/**
 * Serves both activity results and text input. Entered text always goes to saveEditedWith, whatever
 * the action.
 */
public final class BatchWatermarkResultCallback implements ActivityResultCallback, TextInputCallback {
    public final int action;
    public final BatchWatermarkActivity activity; // 所属Activity

    public BatchWatermarkResultCallback(BatchWatermarkActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // TextInputCallback
    public void onText(String text) throws JSONException {
        this.activity.saveEditedWith(text);
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object result) {
        // Results mix ActivityResult, Uri and Boolean, so the code must match the contract its
        // launcher was registered with, or the cast fails.
        switch (this.action) {
            case 0:
                this.activity.onAssetResult((ActivityResult) result);
                return;
            case 1:
                this.activity.onImagePicked((Uri) result);
                return;
            case 2:
                this.activity.onReplacementPicked((Uri) result);
                return;
            case 3:
                this.activity.onStoragePermissionResult((Boolean) result);
                return;
            case 4:
                this.activity.onFavoriteResult((ActivityResult) result);
                return;
            default:
                this.activity.onPresetResult((ActivityResult) result);
                return;
        }
    }
}
