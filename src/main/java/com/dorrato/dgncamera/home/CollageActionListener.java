/*
 * Sends a click on one of the collage screen's views to a HomeCollageDialogs method, chosen by the
 * action code fixed at construction, so one class serves many buttons. Several codes share a
 * target: 1, 10 and the default dismiss the dialog, 0 and 12 open the preview, and 13 to 15 open
 * the library. The share and save actions (3 and 4) read the current CollageParams from the
 * model's messages holder and do nothing until an export result exists.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CollageActionListener implements View.OnClickListener {
    /**
     * This code is read on every click, and any code not listed falls through to dismissDialog.
     */
    public final int action;
    public final HomeCollageDialogs dialogs;

    public CollageActionListener(HomeCollageDialogs homeCollageDialogs, int i) {
        this.action = i;
        this.dialogs = homeCollageDialogs;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        HomeCollageDialogs dialogs = this.dialogs;
        switch (action) {
            case 0:
                dialogs.showPreviewDialog();
                return;
            case 1:
                dialogs.dismissDialog();
                return;
            case 2:
                dialogs.showExportDialog();
                return;
            case 3:
                {
                    // Both null checks are needed because before any export either the params or
                    // their export result can be absent, and the click is then ignored.
                    CollageParams value = dialogs.model.messages.getValue();
                    if (value != null) {
                        ExportResult result = value.export;
                        if (result != null) {
                            dialogs.shareImage(result);
                        }
                    }
                    return;
                }
            case 4:
                {
                    CollageParams value = dialogs.model.messages.getValue();
                    if (value != null) {
                        ExportResult result = value.export;
                        if (result != null) {
                            // Instead of sharing as action 3 does, this wraps the same result in a
                            // HomeEntry flagged true with a fixed message and shows it in the
                            // result dialog.
                            dialogs.showResultDialog(new HomeEntry(true,
                                    "\u5b8c\u6574\u62fc\u56fe\u5df2\u4fdd\u5b58\u5230\u7cfb\u7edf\u76f8\u518c", result));
                        }
                    }
                    return;
                }
            case 5:
                dialogs.showSettingsDialog(true);
                return;
            case 6:
                {
                    String[] labels = {"", "",
                            "", ""};
                    HomeCollageModel model = dialogs.model;
                    // This throws a NullPointerException here if the model is missing, rather than
                    // later when one of the tasks runs.
                    Objects.requireNonNull(model);
                    // The four labels pair by index with the four runnables, and the last runnable
                    // has an empty body, so choosing that entry runs no work.
                    dialogs.showActionSheet("", labels,
                            new Runnable[]{new CollageModelTask(model, 1), new CollageModelTask(model, 0), new ViewRefreshTask(dialogs, 1), () -> {}});
                    return;
                }
            case 7:
                dialogs.startNewCollage();
                return;
            case 8:
                dialogs.navigation.launchImagePicker(-1);
                return;
            case 9:
                dialogs.showSettingsDialog(false);
                return;
            case 10:
                dialogs.dismissDialog();
                return;
            case 11:
                {
                    // The draft list is copied before it goes to the clean dialog, so later
                    // changes in the model do not alter the list the dialog works on. A missing or
                    // empty list shows a toast instead.
                    List value = (List) dialogs.model.draftList.getValue();
                    if (value != null && !value.isEmpty()) {
                        dialogs.showCleanDialog(new ArrayList<>(value));
                    } else {
                        dialogs.showToast("\u6682\u65e0\u8349\u7a3f\u53ef\u6e05\u7406");
                    }
                    return;
                }
            case 12:
                dialogs.showPreviewDialog();
                return;
            case 13:
                dialogs.showLibraryDialog();
                return;
            case 14:
                dialogs.showLibraryDialog();
                return;
            case 15:
                dialogs.showLibraryDialog();
                return;
            default:
                dialogs.dismissDialog();
                return;
        }
    }
}
