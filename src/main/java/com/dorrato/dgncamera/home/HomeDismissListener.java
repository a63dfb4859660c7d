/*
 * Dismiss listener that either tells a HomeActivity its watermark images dialog closed (action 0)
 * or passes an ImageView and the dialog to a static release helper.
 */
package com.dorrato.dgncamera.home;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ImageView;

public final class HomeDismissListener implements DialogInterface.OnDismissListener {
    // 0 targets a HomeActivity, anything else an ImageView.
    public final int action;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it, so one field can
     * hold either target.
     */
    public final KeyEvent.Callback target;

    public HomeDismissListener(KeyEvent.Callback callback, int action) {
        this.action = action;
        target = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (action) {
            case 0:
                ((HomeActivity) target).onWatermarkImagesDismissed(dialogInterface);
                return;
            default:
                HomeActivity.releasePreviewOnDismiss((ImageView) target, dialogInterface);
                return;
        }
    }
}
