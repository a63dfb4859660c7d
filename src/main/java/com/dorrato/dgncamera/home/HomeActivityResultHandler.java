package com.dorrato.dgncamera.home;

import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class HomeActivityResultHandler implements ActivityResultCallback {
    public final int mode;
    public final HomeActivity activity;

    public HomeActivityResultHandler(HomeActivity homeActivity, int i) {
        this.mode = i;
        this.activity = homeActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        switch (this.mode) {
            case 0:
                HomeActivity.onImagePicked(this.activity, (Uri) obj);
                return;
            case 1:
                HomeActivity.onImportPicked(this.activity, (Uri) obj);
                return;
            case 2:
                HomeActivity.onEditorResult(this.activity, (ActivityResult) obj);
                return;
            case 3:
                HomeActivity.onWatermarkImagePicked(this.activity, (Uri) obj);
                return;
            case 4:
                HomeActivity.onToolResult(this.activity, (ActivityResult) obj);
                return;
            case 5:
                HomeActivity.onCompressImagePicked(this.activity, (Uri) obj);
                return;
            case 6:
                HomeActivity.onCameraPermissionResult(this.activity, (Boolean) obj);
                return;
            default:
                HomeActivity.onStoragePermissionResult(this.activity, (Boolean) obj);
                return;
        }
    }
}
