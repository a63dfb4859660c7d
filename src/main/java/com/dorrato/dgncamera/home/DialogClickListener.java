/*
 * Click listener whose action chooses how three untyped values are used. Action 0 passes watermark
 * settings and a dialog to HomeActivity, action 1 checks a new draft name and submits a rename,
 * and any other value hands typed text to a TextInputCallback inside a bottom sheet.
 */
package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class DialogClickListener implements android.view.View.OnClickListener {
    // Selects how owner, payload and extra are interpreted.
    public final int action;
    public final Object owner, payload, extra;

    public DialogClickListener(int action, Object owner, Object payload, Object extra) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ((HomeActivity) this.owner).onWatermarkImagesDone((WatermarkSettings) this.payload, (Dialog) this.extra, view);
                return;
            case 1:
                HomeCollageDialogs homeCollageDialogs = (HomeCollageDialogs) this.owner;
                EditText input = (EditText) this.payload;
                DraftSnapshot draftSnapshot = (DraftSnapshot) this.extra;
                // Spaces are trimmed before the empty check, so a name of only spaces gets an
                // error on the field.
                String trim = input.getText().toString().trim();
                if (trim.isEmpty()) {
                    input.setError("名称不能为空");
                    return;
                }
                homeCollageDialogs.busy = true;
                HomeCollageModel homeCollageModel = homeCollageDialogs.model;
                String name = draftSnapshot.dir.getName();
                String newName = trim.trim();
                // The name must also be at most 40 characters; a 41-character name submits
                // nothing, and the dialog is still dismissed below.
                if (!newName.isEmpty() && newName.length() <= 40) {
                    // DraftWorker gets the draft directory's current name and the new name.
                    homeCollageModel.failOperation(new DraftWorker(2, name, homeCollageModel, newName), "草稿已重命名");
                }
                homeCollageDialogs.dismissDialog();
                return;
            default:
                TextInputCallback listener = (TextInputCallback) this.owner;
                EditText input2 = (EditText) this.payload;
                AppCompatDialog dialog = (BottomSheetDialog) this.extra;
                // The button is disabled while the callback runs, so a second tap cannot submit
                // twice; it is re-enabled only on failure.
                view.setEnabled(false);
                try {
                    listener.onText(input2.getText().toString());
                    dialog.dismiss();
                    return;

                } catch (Exception ex) {
                    input2.setError(ex.getMessage() == null ? "" : ex.getMessage());
                    view.setEnabled(true);
                    return;
                }
        }
    }
}
