package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.view.View;

/**
 * Dialog button listener for the dual camera UI.
 * mode 0: checks album access, then starts combining the dual photo in the background.
 * mode 1: retake; mode 2: accept the step-by-step fallback and remember it;
 * other modes: switch to photo mode.
 */
public final class DialogActionListener implements View.OnClickListener {

    public final int mode;
    public final DualCameraController session;
    public final Dialog dialog;

    public DialogActionListener(DualCameraController session, Dialog dialog, int mode) {
        this.mode = mode;
        this.session = session;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (this.mode) {
        case 0:
            DualCameraController ui = this.session;
            HomeActivity activity = ui.homeState.activity;
            // Reset before the writable check on every tap.
            activity.collageExportPermission = false;
            // If the album is not writable, the dialog stays open.
            if (!activity.canWriteAlbum()) break;
            this.dialog.dismiss();
            HomeDualModel dual = ui.dualModel;
            HomePhotoModel photos = ui.photoModel;
            // While a combine is running, another tap returns silently; the dialog is already gone
            // by then.
            if (dual.busy) break;
            if (!dual.combinedFile().isFile() || photos.isBusy()) break;
            // busy is set and listeners notified before the task is queued, so a second tap sees
            // it.
            dual.busy = true;
            dual.notifyChanged();
            dual.executor.execute(new ReadFileRunnable(dual, photos, 1));
            break;
        case 1:
            DualCameraController ui1 = this.session;
            this.dialog.dismiss();
            ui1.confirmRetake();
            break;
        case 2:
            DualCameraController ui2 = this.session;
            ui2.fallbackAccepted = true;
            // The field is set for this session and also persisted. apply writes asynchronously.
            ui2.activity.getSharedPreferences("home_dual", 0).edit().putBoolean("fallback_accepted", true).apply();
            this.dialog.dismiss();
            ui2.startCapture();
            break;
        default:
            // The dialog is dismissed before switching to photo mode.
            this.dialog.dismiss();
            this.session.homeState.activity.selectMode(0);
            break;
        }
    }
}
