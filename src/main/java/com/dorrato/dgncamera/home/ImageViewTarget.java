/*
 * Glide target that requests a 600 by 600 bitmap, stores it in the first slot of the shared array,
 * shows it in the ImageView and then posts onReady to the view's queue.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class ImageViewTarget extends CustomTarget<Bitmap> {
  public final Bitmap[] bitmaps; public final ImageView view; public final MultiTaskRunnable onReady;
  public ImageViewTarget(Bitmap[] bitmaps, ImageView view, MultiTaskRunnable onReady) {
    super(600, 600); this.bitmaps = bitmaps; this.view = view; this.onReady = onReady;
  }
  @Override public final void onResourceReady(Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
    Bitmap bitmap = resource;
    bitmaps[0] = bitmap;
    view.setImageBitmap(bitmap);
    view.post(onReady);
  }

  @Override public final void onLoadCleared(@Nullable android.graphics.drawable.Drawable placeholder) {
  }
}
