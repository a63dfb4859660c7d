/*
 * Forwards activity results and window insets to static handlers on ToolPhotoPickerActivity. Mode
 * 1 expects a permission result map, mode 2 a single picked Uri, and any other mode a list of
 * picked items. The result is cast without a check, so each instance must be registered for the
 * matching contract. Insets go to the same handler in every mode.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.Map;

public final class ToolPhotoPickerCallback implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final ToolPhotoPickerActivity activity;
    public final int mode;

    public ToolPhotoPickerCallback(ToolPhotoPickerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (this.mode) {
            case 1:
                ToolPhotoPickerActivity.handlePermissionResult(this.activity, (Map) obj);
                return;
            case 2:
                ToolPhotoPickerActivity.handlePhotoPicked(this.activity, (Uri) obj);
                return;
            default:
                ToolPhotoPickerActivity.handlePhotosPicked(this.activity, (List) obj);
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        return ToolPhotoPickerActivity.handleInsets(this.activity, view, windowInsetsCompat);
    }
}
