/*
 * Reacts to a view's bounds changing, with one of two targets chosen by mode. Mode 0 passes the
 * new and old bounds unchanged to the HomeActivity handler, while any other mode ignores them and
 * has DualCameraController re-lay out its previews.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Layout change listener.
 * mode 0: forwards to HomeActivity.onPreviewLayoutChanged; other modes: re-layout the dual previews.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final int mode;
    public final Object target;

    public LayoutChangeListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.mode) {
        case 0:
            ((HomeActivity) this.target).onPreviewLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            break;
        default:
            ((DualCameraController) this.target).layoutPreviews();
            break;
        }
    }
}
