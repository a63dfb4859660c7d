/*
 * Resizes a FrameLayout whenever the observed view's size changes, using the size
 * WatermarkImageUtils.computeCropSize returns for the new bounds and the stored aspect ratio. It
 * then centres the container and posts the preview callback so the watermark preview is redrawn.
 */
package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.FrameLayout;

public final class AspectLayoutListener implements View.OnLayoutChangeListener {
  public final float aspectRatio;
  public final FrameLayout container;
  public final WatermarkPreviewUpdater callback;

  public AspectLayoutListener(float aspectRatio, FrameLayout photoView, WatermarkPreviewUpdater previewCallback) {
    this.aspectRatio = aspectRatio;
    this.container = photoView;
    this.callback = previewCallback;
  }

  @Override
  public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    int newWidth = right - left;
    // A zero or negative width, as before the first measure or while collapsed, returns early so
    // computeCropSize never sees an empty size.
    if (newWidth <= 0) return;
    int newHeight = bottom - top;
    if (newHeight <= 0) return;
    // A layout pass that leaves width and height unchanged returns here, so repeated passes do not
    // keep resetting the container's params.
    if (newWidth == oldRight - oldLeft && newHeight == oldBottom - oldTop) return;
    int[] size = WatermarkImageUtils.computeCropSize(newWidth, newHeight, this.aspectRatio);
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.container.getLayoutParams();
    params.width = size[0];
    params.height = size[1];
    // 17 is Gravity.CENTER, the combination of CENTER_HORIZONTAL (1) and CENTER_VERTICAL (16).
    params.gravity = 17;
    this.container.setLayoutParams(params);
    // The callback is posted rather than called, so it runs after the current layout pass instead
    // of inside it.
    this.container.post(this.callback);
  }
}
