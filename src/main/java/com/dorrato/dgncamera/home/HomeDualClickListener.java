/*
 * Click listener for the two dual-camera layout buttons. It sets the model's first layout flag to
 * false (action 0) or true (other actions), keeps the current swapped value, and lays out the
 * previews again.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class HomeDualClickListener implements android.view.View.OnClickListener {
    // 0 applies the order with false, anything else with true.
    public final int action;
    public final DualCameraController controller;
    public final HomeCameraCallbacks callbacks;
    public final HomeDualModel model;

    public HomeDualClickListener(DualCameraController dualCameraController, HomeCameraCallbacks homeCameraCallbacks, HomeDualModel homeDualModel, int action) {
        this.action = action;
        this.controller = dualCameraController;
        this.callbacks = homeCameraCallbacks;
        this.model = homeDualModel;
    }

    @Override
    public final void onClick(View view) {
        DualCameraController dualCameraController;
        switch (this.action) {
            case 0:
                dualCameraController = this.controller;
                // Ignored while a capture is busy, so the layout cannot change in the middle of a
                // capture.
                if (!this.callbacks.activity.captureBusy()) {
                    HomeDualModel homeDualModel = this.model;
                    // swapped is passed back unchanged, so only the first flag changes.
                    homeDualModel.setLayout(false, homeDualModel.swapped);
                    // Layout runs after the model change, so the previews follow the new setting.
                    dualCameraController.layoutPreviews();
                    return;
                }
                return;
            default:
                dualCameraController = this.controller;
                if (!this.callbacks.activity.captureBusy()) {
                    HomeDualModel homeDualModel2 = this.model;
                    homeDualModel2.setLayout(true, homeDualModel2.swapped);
                    dualCameraController.layoutPreviews();
                    return;
                }
                return;
        }
    }
}
