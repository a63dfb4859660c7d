/*
 * Cleans up after a dialog closes, with the mode choosing what to clear and first and second
 * holding the two objects that mode needs. Modes 0 and 1 null the owner's dialog references only
 * if the closing dialog is still the stored one. Mode 2 empties the watermark preview image and
 * recycles its bitmap, and any other mode removes a lifecycle observer from its owner.
 */
package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

/**
 * Dialog dismiss listener.
 * mode 0: clears the collage dialog state; mode 1: clears the dual fallback dialog;
 * mode 2: releases the watermark preview bitmap; other modes: remove a lifecycle observer.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final int mode;
    public final Object first;
    public final Object second;

    public DialogDismissListener(int mode, Object first, Object second) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
        case 0:
            HomeCollageDialogs collage = (HomeCollageDialogs) this.first;
            Dialog closed = (Dialog) this.second;
            // Identity check: if an older dialog is dismissed after a new one has been stored, the
            // new dialog's views and the model's running flag must stay as they are.
            if (collage.dialog == closed) {
                collage.dialog = null;
                collage.previewView = null;
                collage.libraryView = null;
                collage.resultView = null;
                collage.model.running = false;
            }
            break;
        case 1:
            DualCameraController ui = (DualCameraController) this.first;
            Dialog closing = (Dialog) this.second;
            if (ui.fallbackDialog == closing) {
                ui.fallbackDialog = null;
            }
            break;
        case 2:
            View root = (View) this.first;
            Bitmap background = (Bitmap) this.second;
            ((ImageView) root.findViewById(R.id.watermark_style_photo)).setImageDrawable(null);
            if (background != null) background.recycle();
            break;
        case 3:
            LifecycleOwner home = (LifecycleOwner) this.first;
            DefaultLifecycleObserver observer = (DefaultLifecycleObserver) this.second;
            home.getLifecycle().removeObserver(observer);
            break;
        default:
            LifecycleOwner exportDialog = (AdPageActivity) this.first;
            DefaultLifecycleObserver exportObserver = (DefaultLifecycleObserver) this.second;
            exportDialog.getLifecycle().removeObserver(exportObserver);
            break;
        }
    }

}
