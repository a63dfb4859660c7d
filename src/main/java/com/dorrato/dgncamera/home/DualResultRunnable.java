/*
 * Runs two follow-up steps of dual capture. Action 0 composes the watermark when both photos
 * exist; otherwise it sets frontFirst and restarts the capture. In both cases the camera work
 * happens only while the controller is visible. Any other action replaces the result dialog with a
 * new one that previews the combined image and wires its save, retake and back buttons.
 */
package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dorrato.dgncamera.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

public final class DualResultRunnable implements Runnable {
    // 0 continues the dual capture, anything else shows the result dialog.
    public final int action;
    public final DualCameraController controller;

    public DualResultRunnable(DualCameraController dualCameraController, int action) {
        this.action = action;
        this.controller = dualCameraController;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                if (this.controller.dualModel.bothPhotosExist()) {
                    if (this.controller.visible) {
                        this.controller.composeWatermark();
                        return;
                    }
                    return;
                }
                // frontFirst is set even when the controller is hidden; only the restart is
                // skipped.
                this.controller.frontFirst = true;
                if (this.controller.visible) {
                    // The old capture is cancelled before a new one starts, and the previews are
                    // laid out again afterwards.
                    this.controller.cancelCapture();
                    this.controller.startCapture();
                    this.controller.layoutPreviews();
                }
                return;
            default:
                DualCameraController dualCameraController2 = this.controller;
                if (dualCameraController2.visible) {
                    // An earlier result dialog is dismissed and dropped before a new one is made.
                    Dialog dialog = dualCameraController2.fallbackDialog;
                    if (dialog != null) {
                        dualCameraController2.fallbackDialog = null;
                        dialog.dismiss();
                    }
                    final HomeActivity homeActivity = dualCameraController2.activity;
                    View inflate = homeActivity.getLayoutInflater().inflate(R.layout.home_dual_result, null);
                    ImageView imageView = (ImageView) inflate.findViewById(R.id.home_dual_result_image);
                    DisplayMetrics displayMetrics = homeActivity.getResources().getDisplayMetrics();
                    // Height is 48% of the screen height, capped at the screen height minus 240dp
                    // and never below 80dp. With density 2.0 and a 2000px screen: 48% is 960, the
                    // cap is 2000-480=1520 and the floor is 160, so the height is 960.
                    imageView.getLayoutParams().height = Math.max(Math.round(displayMetrics.density * 80.0f), Math.min(Math.round(displayMetrics.heightPixels * 0.48f), displayMetrics.heightPixels - Math.round(displayMetrics.density * 240.0f)));
                    // A fresh key on every show so the cached image is not reused.
                    Glide.with(homeActivity).load(dualCameraController2.dualModel.combinedFile())
                            .signature(new ObjectKey("" + System.nanoTime())).into(imageView);
                    final Dialog dialog2 = new Dialog(homeActivity);
                    dualCameraController2.fallbackDialog = dialog2;
                    dialog2.setContentView(inflate);
                    // Save and retake go through the controller together with the dialog, while
                    // back uses only the dialog.
                    inflate.findViewById(R.id.home_dual_save).setOnClickListener(new DialogActionListener(dualCameraController2, dialog2, 0));
                    inflate.findViewById(R.id.home_dual_retake).setOnClickListener(new DialogActionListener(dualCameraController2, dialog2, 1));
                    inflate.findViewById(R.id.home_dual_back).setOnClickListener(new DialogButtonListener(dialog2, 2));
                    dialog2.setOnDismissListener(new DualResultDismissListener(dualCameraController2, imageView, dialog2));
                    dialog2.show();
                    // Window settings are applied after show, and getWindow may return null, so
                    // they are guarded.
                    Window window = dialog2.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawableResource(android.R.color.transparent);
                        // -1 is MATCH_PARENT width, -2 is WRAP_CONTENT height, and gravity 80 is
                        // Gravity.BOTTOM, so the dialog spans the width and sits at the bottom.
                        window.setLayout(-1, -2);
                        window.setGravity(80);
                    }
                }
                return;
        }
    }
}
