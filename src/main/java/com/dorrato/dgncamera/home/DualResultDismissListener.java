package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Closing the dual result dialog frees its preview image and, when it is still the controller's
 * open dialog, clears that reference.
 */
public final class DualResultDismissListener implements DialogInterface.OnDismissListener {
    public final DualCameraController controller;
    public final ImageView image;
    public final Dialog dialog;

    public DualResultDismissListener(DualCameraController controller, ImageView image, Dialog dialog) {
        this.controller = controller;
        this.image = image;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface ignored) {
        Glide.with(controller.activity).clear(image);
        if (controller.fallbackDialog == dialog) controller.fallbackDialog = null;
    }
}
