/*
 * Click listener for one collage draft: action 0 opens it, and any other value shows an action
 * sheet with three options for it.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

import java.io.File;

public final class CollageActionListener2 implements android.view.View.OnClickListener {
    // 0 opens the draft, anything else shows its action sheet.
    public final int action;
    public final HomeCollageDialogs dialogs;
    public final DraftSnapshot draft;

    public CollageActionListener2(HomeCollageDialogs homeCollageDialogs, DraftSnapshot draftSnapshot, int action) {
        this.action = action;
        dialogs = homeCollageDialogs;
        draft = draftSnapshot;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                HomeCollageDialogs homeCollageDialogs = dialogs;
                DraftSnapshot draftSnapshot2 = draft;
                // Taps are ignored while the model is busy, so a second open cannot start.
                if (homeCollageDialogs.model.busy) {
                    return;
                }
                homeCollageDialogs.closed = true;
                homeCollageDialogs.dismissDialog();
                HomeCollageModel model = homeCollageDialogs.model;
                File file = draftSnapshot2.dir;
                // The open task is submitted only when the model has no pending data; otherwise
                // the dialog still closes but nothing is loaded.
                if (!model.hasPendingData()) {
                    model.failOperation(new BackgroundTaskRunner(model, file, 9), "");
                }
                return;
            default:
                HomeCollageDialogs homeCollageDialogs2 = dialogs;
                DraftSnapshot draftSnapshot3 = draft;
                // The three labels are empty strings; each option is a CollageActionRunner for the
                // same draft, with index 0, 1 or 2 matching its position.
                homeCollageDialogs2.showActionSheet(draftSnapshot3.title, new String[]{"", "", ""}, new Runnable[]{new CollageActionRunner(homeCollageDialogs2, draftSnapshot3, 0), new CollageActionRunner(homeCollageDialogs2, draftSnapshot3, 1), new CollageActionRunner(homeCollageDialogs2, draftSnapshot3, 2)});
                return;
        }
    }
}
