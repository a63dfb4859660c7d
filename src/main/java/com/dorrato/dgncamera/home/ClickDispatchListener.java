package com.dorrato.dgncamera.home;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Click handler whose action is selected by {@code kind}.
 */
public final class ClickDispatchListener implements View.OnClickListener {
    /**
     * The target must have the type cast for this kind.
     */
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
                ToolPageActivity.onBackClick((ToolPageActivity) this.target, view);
                return;
            case 1:
                AboutActivity.handleClick((AboutActivity) this.target, view);
                return;
            case 2:
                ((DualUi) this.target).confirmRetake();
                return;
            case 3:
                HomeToolsPanel toolsPanel = (HomeToolsPanel) this.target;
                // Each click gets a fresh single-thread executor. shutdown still lets the queued
                // loader run, and then the thread ends.
                ExecutorService service = Executors.newSingleThreadExecutor();
                service.execute(new DraftListLoader(toolsPanel, 1));
                service.shutdown();
                return;
            case 4:
                WatermarkFavoritesActivity.forwardBack((WatermarkFavoritesActivity) this.target, view);
                return;
            default:
                BottomSheetDialog dialog = (BottomSheetDialog) this.target;
                dialog.dismiss();
                return;
        }
    }
}
