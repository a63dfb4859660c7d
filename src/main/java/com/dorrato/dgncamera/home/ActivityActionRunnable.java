package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;

public final class ActivityActionRunnable implements Runnable {
    // Selects which target callback is run with the argument.
    public final int action;
    public final Object target, argument;

    public ActivityActionRunnable(int action, Object obj, Object obj2) {
        this.action = action;
        this.target = obj;
        this.argument = obj2;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ToolDraftsActivity.launchEditor((ToolDraftsActivity) this.target, (Intent) this.argument);
                return;
            case 1:
                ToolPhotoPickerActivity.onLoadFailed((ToolPhotoPickerActivity) this.target, (String) this.argument);
                return;
            case 2:
                ToolPhotoPickerActivity.onPhotosLoaded((ToolPhotoPickerActivity) this.target, (ArrayList) this.argument);
                return;
            case 3:
                WatermarkAssetsActivity.onAssetSaved((WatermarkAssetsActivity) this.target, (WatermarkAsset) this.argument);
                return;
            case 4:
                WorkDetailActivity.handleSecurityException((WorkDetailActivity) this.target, (SecurityException) this.argument);
                return;
            case 5:
                WorkDetailActivity.handleError((WorkDetailActivity) this.target, (Exception) this.argument);
                return;
            case 6:
                WorkDetailActivity.runWithPermission((WorkDetailActivity) this.target, (Runnable) this.argument);
                return;
            case 7:
                WorkDetailActivity.showItem((WorkDetailActivity) this.target, (MediaItem) this.argument);
                return;
            default:
                ImagePreviewDialog viewer = (ImagePreviewDialog) target;
                HorizontalScrollView scroll = (HorizontalScrollView) argument;
                viewer.contentWidth = scroll.getWidth();
                viewer.contentView.getLayoutParams().width = viewer.contentWidth;
                viewer.contentView.requestLayout();
                return;
        }
    }
}
