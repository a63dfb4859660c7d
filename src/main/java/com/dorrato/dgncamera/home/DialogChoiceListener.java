/*
 * Routes one dialog's choice to the dual camera controller it was built with, with the mode
 * picking which dialog. Mode 0 wipes the dual model, clears frontFirst, then cancels and restarts
 * capture and re-lays out the previews. Any other mode reads which: 0 taps the shutter, 1 confirms
 * a retake, and anything else switches to step-by-step capture.
 */
package com.dorrato.dgncamera.home;

import android.content.DialogInterface;

/**
 * Dialog choice listener for the dual camera UI.
 * mode 0: resets the dual model and restarts capture.
 * other modes: 0 = shutter, 1 = retake, otherwise switch to front/back step-by-step capture.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final int mode;
    public final DualCameraController session;

    public DialogChoiceListener(DualCameraController session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DualCameraController ui = this.session;
        HomeDualModel model = ui.dualModel;
        switch (this.mode) {
        case 0:
            model.reset();
            ui.frontFirst = false;
            ui.cancelCapture();
            ui.startCapture();
            ui.layoutPreviews();
            break;
        default:
            if (which == 0) {
                ui.handleShutterTap();
            } else if (which == 1) {
                ui.confirmRetake();
            } else {
                ui.cancelCapture();
                ui.concurrentSupported = false;
                ui.fallbackAccepted = false;
                ui.reasonMessage = "前后分步拍摄";
                // frontFirst becomes true only when photoExists(false) is true and
                // photoExists(true) is false; in every other case, including neither photo
                // existing, it is false.
                ui.frontFirst = !model.photoExists(false) || model.photoExists(true) ? false : true;
                ui.scheduleRestart();
                ui.layoutPreviews();
                ui.showFallbackDialog();
            }
            break;
        }
    }
}
