package com.dorrato.dgncamera.home;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Dismisses the bottom sheet when its lifecycle owner is destroyed, so the dialog does not outlive
 * its window, then unregisters itself.
 */
class WatermarkPresetNameDialog$2 implements DefaultLifecycleObserver {
    public final BottomSheetDialog dialog;

    public WatermarkPresetNameDialog$2(BottomSheetDialog bottomSheetDialog) {
        this.dialog = bottomSheetDialog;

    }

    @Override // androidx.lifecycle.DefaultLifecycleObserver
    public final void onDestroy(LifecycleOwner lifecycleOwner) {
        this.dialog.dismiss();
        lifecycleOwner.getLifecycle().removeObserver(this);
    }
}
