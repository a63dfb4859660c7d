/*
 * Wraps one deferred call as a Runnable: action picks which activity or dialog callback runs,
 * target is cast to that callback's owner type and argument to its parameter type. The casts are
 * unchecked, so the three constructor values must match the chosen case, or run throws
 * ClassCastException.
 */
package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

public final class ActivityActionRunnable implements Runnable {
    // Selects which target callback is run with the argument.
    public final int action;
    public final Object target, argument;

    /**
     * Nothing is checked here; a mismatch between action, target and argument only shows when run
     * casts them.
     */
    public ActivityActionRunnable(int action, Object target, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ToolDraftsActivity.launchEditor((ToolDraftsActivity) this.target, (Intent) this.argument);
                return;
            case 1:
                ToolPhotoPickerActivity.handleBucketSelected((ToolPhotoPickerActivity) this.target, (String) this.argument);
                return;
            case 2:
                ToolPhotoPickerActivity.handleCheckFiles((ToolPhotoPickerActivity) this.target, (ArrayList) this.argument);
                return;
            case 3:
                WatermarkAssetsActivity.confirmDelete((WatermarkAssetsActivity) this.target, (WatermarkAsset) this.argument);
                return;
            case 4:
                ((WorkDetailActivity) this.target).handleDeleteSecurity((SecurityException) this.argument);
                return;
            case 5:
                ((WorkDetailActivity) this.target).showDeleteError((Exception) this.argument);
                return;
            case 6:
                ((WorkDetailActivity) this.target).runIfActive((Runnable) this.argument);
                return;
            case 7:
                ((WorkDetailActivity) this.target).prepareShareIntent((WorkItem) this.argument);
                return;
            // Any action other than 0 to 7 comes here and expects an ImagePreviewDialog target and
            // a HorizontalScrollView argument.
            default:
                ImagePreviewDialog viewer = (ImagePreviewDialog) target;
                HorizontalScrollView scroll = (HorizontalScrollView) argument;
                // Sizes the list to the scroll view's current width; a view that has not been laid
                // out yet reports a width of 0.
                viewer.displayRange = scroll.getWidth();
                viewer.listView.getLayoutParams().width = viewer.displayRange;
                // requestLayout is needed so the changed width in the layout params takes effect.
                viewer.listView.requestLayout();
                return;
        }
    }
}
