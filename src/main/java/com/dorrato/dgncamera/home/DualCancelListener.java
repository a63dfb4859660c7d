/*
 * When the dialog it is attached to is cancelled, switches the home activity back to mode 0.
 */
package com.dorrato.dgncamera.home;

import android.content.DialogInterface;

public final class DualCancelListener implements DialogInterface.OnCancelListener {
    public final DualCameraController controller;

    public DualCancelListener(DualCameraController dualCameraController) {
        this.controller = dualCameraController;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.controller.homeState.activity.selectMode(0);
    }
}
