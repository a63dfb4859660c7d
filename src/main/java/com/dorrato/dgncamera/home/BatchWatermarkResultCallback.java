package com.dorrato.dgncamera.home;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import org.json.JSONException;

/**
 * Serves both activity results and text input. Entered text always goes to onTextEntered, whatever
 * the action.
 */
public final class BatchWatermarkResultCallback implements ActivityResultCallback, TextResultListener {
    public final int action;
    public final BatchWatermarkActivity activity; // 所属Activity

    public BatchWatermarkResultCallback(BatchWatermarkActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // TextResultListener
    public void onResult(String text) throws JSONException {
        BatchWatermarkActivity.onTextEntered(this.activity, text);
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object result) {
        // The action fixes the result type. 0, 4 and the default expect ActivityResult, 1 and 2
        // expect Uri, and 3 expects Boolean. Registering with a different contract throws
        // ClassCastException.
        switch (this.action) {
            case 0:
                BatchWatermarkActivity.onActivityReturned(this.activity, (ActivityResult) result);
                return;
            case 1:
                BatchWatermarkActivity.onPhotoPicked(this.activity, (Uri) result);
                return;
            case 2:
                BatchWatermarkActivity.onSignaturePicked(this.activity, (Uri) result);
                return;
            case 3:
                BatchWatermarkActivity.onPermissionResult(this.activity, (Boolean) result);
                return;
            case 4:
                BatchWatermarkActivity.onEditorReturned(this.activity, (ActivityResult) result);
                return;
            default:
                BatchWatermarkActivity.onAssetsReturned(this.activity, (ActivityResult) result);
                return;
        }
    }
}
