/*
 * Image view that owns one Bitmap and recycles it when the view leaves the window.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

public final class RecyclingImageView extends AppCompatImageView {
    public final Bitmap bitmap;

    public RecyclingImageView(AlbumCollageActivity anyResult, Bitmap bitmap) {
        super(anyResult);
        this.bitmap = bitmap;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Clears the drawable before recycling so the view never holds a recycled bitmap;
        // isRecycled prevents a second recycle.
        setImageDrawable(null);
        if (!this.bitmap.isRecycled()) {
            this.bitmap.recycle();
        }
        super.onDetachedFromWindow();
    }
}
