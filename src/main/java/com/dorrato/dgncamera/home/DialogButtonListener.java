package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.view.View;

/**
 * Dialog button click listener.
 * mode 0 and 1 forward to HomeActivity handlers; other modes just dismiss the dialog.
 */
public final class DialogButtonListener implements View.OnClickListener {

    public final int mode;
    public final Dialog dialog;

    public DialogButtonListener(Dialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // Modes 0 and 1 hand both the dialog and the clicked view to HomeActivity. Every other
        // value only dismisses.
        switch (this.mode) {
        case 0:
            HomeActivity.dismissDialogClick(this.dialog, view);
            break;
        case 1:
            HomeActivity.dismissExitDialogClick(this.dialog, view);
            break;
        default:
            this.dialog.dismiss();
            break;
        }
    }
}
