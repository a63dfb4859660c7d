/*
 * Runs one of several click actions on a target object whose type depends on kind: closing a tool
 * page, leaving settings for home, confirming a dual-camera retake, reloading the image-tools
 * draft list, handling the favorites back button, or dismissing a bottom sheet. The target is cast
 * inside the branch, so kind and target type must agree.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Click handler whose action is selected by {@code kind}.
 */
public final class ClickDispatchListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatchListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((ToolPageActivity) this.target).finish();
                return;
            case 1:
            {
                // The settings (about) page's home button: back to an existing HomeActivity.
                SettingsActivity activity = (SettingsActivity) this.target;
                activity.startActivity(new android.content.Intent(activity, HomeActivity.class)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP));
                activity.finish();
            }
                return;
            case 2:
                ((DualCameraController) this.target).confirmRetake();
                return;
            case 3:
                ImageToolsPage toolsPanel = (ImageToolsPage) this.target;
                // Each click gets its own single-thread executor. Calling shutdown right after
                // execute still lets the queued DraftListLoader run to completion, and then the
                // thread ends.
                ExecutorService service = Executors.newSingleThreadExecutor();
                service.execute(new DraftListLoader(toolsPanel, 1));
                service.shutdown();
                return;
            case 4:
                WatermarkFavoritesActivity.dispatchBack((WatermarkFavoritesActivity) this.target, view);
                return;
            default:
                // Every kind of 5 or above lands here, and the target must be a BottomSheetDialog.
                BottomSheetDialog dialog = (BottomSheetDialog) this.target;
                dialog.dismiss();
                return;
        }
    }
}
