/*
 * Routes a system back press to the activity that registered this callback. The activity is cast
 * to the concrete type chosen by kind, so kind must match the activity or the cast fails with
 * ClassCastException. Kinds 0 to 4 each have their own branch, and any other value goes to the
 * image editor.
 */
package com.dorrato.dgncamera.home;

import androidx.activity.OnBackPressedCallback;

import com.dorrato.dgncamera.activity.AdNavigationActivity;

/**
 * Back-press handler shared by several activities, selected by {@code kind}.
 */
public final class AdBackPressedCallback extends OnBackPressedCallback {
    public final int kind;
    public final AdNavigationActivity activity;

    public AdBackPressedCallback(AdNavigationActivity activity, int kind) {
        // Passing true creates the callback enabled, so it takes over back handling as soon as it
        // is added to a dispatcher.
        super(true);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (kind) {
            case 0:
                ((AlbumCollageActivity) activity).back();
                return;
            case 1:
                ((BatchWatermarkActivity) this.activity).back();
                return;
            case 2:
                GifMakerActivity.handleBack((GifMakerActivity) activity);
                return;
            case 3: {
                HomeActivity homeState = (HomeActivity) activity;
                // On the home screen, back first returns to tab 0. The exit dialog appears only
                // when tab 0 is already showing.
                if (homeState.selectedTab != 0) {
                    homeState.showTab(0);
                    return;
                }
                homeState.showExitDialog();
                return;
            }
            case 4:
                ImageCompressionActivity.handleBack((ImageCompressionActivity) activity);
                return;
            default:
                ImageEditorActivity.runBack((ImageEditorActivity) activity);
                return;
        }
    }
}
