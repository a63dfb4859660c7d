/*
 * On show, clears the background behind the sheet content and opens the sheet fully.
 */
package com.dorrato.dgncamera.home;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    public final ScrollView scrollView;
    public final BottomSheetDialog dialog;

    public BottomSheetShowListener(ScrollView scrollView, BottomSheetDialog bottomSheetDialog) {
        this.scrollView = scrollView;
        this.dialog = bottomSheetDialog;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        ((View) this.scrollView.getParent()).setBackgroundColor(0);
        // 3 is BottomSheetBehavior.STATE_EXPANDED, so the sheet opens at full height.
        this.dialog.getBehavior().setState(3);
    }
}
