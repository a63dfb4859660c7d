package com.dorrato.dgncamera.home;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CollageActionListener implements View.OnClickListener {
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
                dialogs.startPicking();
                return;
            case 1:
                dialogs.close();
                return;
            case 2:
                dialogs.showMore();
                return;
            case 3:
                {
                    CollageState value = (CollageState) dialogs.model.state.getValue();
                    if (value != null) {
                        CollageResult result = value.result;
                        if (result != null) {
                            dialogs.openResult(result);
                        }
                    }
                    return;
                }
            case 4:
                {
                    CollageState value = (CollageState) dialogs.model.state.getValue();
                    if (value != null) {
                        CollageResult result = value.result;
                        if (result != null) {
                            dialogs.saveResult(new SaveRequest(true,
                                    "\u5b8c\u6574\u62fc\u56fe\u5df2\u4fdd\u5b58\u5230\u7cfb\u7edf\u76f8\u518c", result));
                        }
                    }
                    return;
                }
            case 5:
                dialogs.setExpanded(true);
                return;
            case 6:
                {
                    String[] labels = {"", "",
                            "", ""};
                    HomeCollageModel model = dialogs.model;
                    Objects.requireNonNull(model);
                    dialogs.showOptions("", labels,
                            new Runnable[]{});
                    return;
                }
            case 7:
                dialogs.reset();
                return;
            case 8:
                dialogs.selection.select(-1);
                return;
            case 9:
                dialogs.setExpanded(false);
                return;
            case 10:
                dialogs.close();
                return;
            case 11:
                {
                    List value = (List) dialogs.model.drafts.getValue();
                    if (value != null && !value.isEmpty()) {
                        dialogs.confirmClearDrafts(new ArrayList<>(value));
                    } else {
                        dialogs.showMessage("\u6682\u65e0\u8349\u7a3f\u53ef\u6e05\u7406");
                    }
                    return;
                }
            case 12:
                dialogs.startPicking();
                return;
            case 13:
                dialogs.openDrafts();
                return;
            case 14:
                dialogs.openDrafts();
                return;
            case 15:
                dialogs.openDrafts();
                return;
            default:
                dialogs.close();
                return;
        }
    }
}
