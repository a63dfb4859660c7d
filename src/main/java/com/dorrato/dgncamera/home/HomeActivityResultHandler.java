/*
 * Adapts the activity result callback to HomeActivity, with one class serving eight handlers and
 * the mode picking which method receives the result. The expected result type depends on the
 * contract the launcher was registered with: modes 0, 1, 3 and 5 expect a Uri, modes 2 and 4 a
 * full ActivityResult, and mode 6 and the default a permission Boolean.
 */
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
                this.activity.onPhotoPicked((Uri) obj);
                return;
            case 1:
                this.activity.onCollageImported((Uri) obj);
                return;
            case 2:
                this.activity.onWatermarkTemplateResult((ActivityResult) obj);
                return;
            case 3:
                this.activity.onWatermarkImageImported((Uri) obj);
                return;
            case 4:
                this.activity.onWatermarkAssetPicked((ActivityResult) obj);
                return;
            case 5:
                this.activity.onDualPicked((Uri) obj);
                return;
            case 6:
                this.activity.onCameraPermissionResult((Boolean) obj);
                return;
            default:
                this.activity.onSavePermissionResult((Boolean) obj);
                return;
        }
    }
}
