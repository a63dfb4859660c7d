package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.widget.ImageView;

import k0.b_2;
import l0.d_2;

public final class ImageViewTarget extends d_2 {
  public final Bitmap[] bitmaps; public final ImageView view; public final MultiTaskRunnable onReady;
  public ImageViewTarget(Bitmap[] bitmaps, ImageView view, MultiTaskRunnable onReady) {
    super(600, 600); this.bitmaps = bitmaps; this.view = view; this.onReady = onReady;
  }
  /**
   * The bitmap is kept in bitmaps[0] for the caller. onReady is posted so it runs after the view
   * has the image.
   */
  @Override public final void f(Object resource, b_2 transition) {
    Bitmap bitmap = (Bitmap) resource;
    bitmaps[0] = bitmap;
    view.setImageBitmap(bitmap);
    view.post(onReady);
  }
}
