/*
 * Dismisses a bottom-sheet dialog once the observed lifecycle owner is destroyed, so the dialog
 * does not outlive its screen.
 */
package com.dorrato.dgncamera.home;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetDialog;

class DialogDismissObserver implements DefaultLifecycleObserver {
    public final BottomSheetDialog dialog;

    public DialogDismissObserver(BottomSheetDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDestroy(@NonNull LifecycleOwner owner) {
        dialog.dismiss();
        // Unregisters itself so the owner keeps no reference to this observer or its dialog.
        owner.getLifecycle().removeObserver(this);
    }
}
