/*
 * A square image view that draws its bitmap through a matrix built from
 * WatermarkImageUtils.computeImageRect. In fill mode it lets the user drag to pan the crop.
 * offsetX and offsetY are positions that a drag clamps to 0 to 1. Callers set bitmap, fill and
 * offsets and then call updateMatrix, and onSizeChanged reapplies the matrix once the view has a
 * size. A drag converts finger movement into offset by dividing it by the spare space between view
 * and image. The final offsets go to cropListener on release, while a cancel restores the offsets
 * from the start of the gesture.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.function.BiConsumer;

public final class ZoomCropImageView extends AppCompatImageView {
    public ZoomCropImageView(Context context) {
        super(context);
    }

    /**
     * Enables dragging and is passed to computeImageRect to choose how the bitmap is sized.
     */
    public boolean fill;
    public float offsetX;
    public float offsetY;
    public Bitmap bitmap;
    /**
     * The start fields record touch position and offsets at ACTION_DOWN; moves are measured from
     * them, and cancel restores them.
     */
    public float startOffsetX;
    public float touchStartX;
    public float touchStartY;
    public float startOffsetY;

    /** Told the offsets (x, y) when a drag ends. */
    public BiConsumer<Float, Float> cropListener;

    /**
     * Returns early with no bitmap or before layout, when width is 0. getWidth() is passed as the
     * single side length because onMeasure keeps the view square. rect holds the left and top
     * corner at indices 0 and 1 and the far corner at 2 and 3; a 2000-pixel-wide bitmap drawn 1000
     * wide gets an x scale of 0.5.
     */
    public final void updateMatrix() {
        if (bitmap == null || getWidth() == 0) return;
        float[] rect = WatermarkImageUtils.computeImageRect(
                bitmap.getWidth(), bitmap.getHeight(), 0, 0, getWidth(), fill, offsetX, offsetY);
        Matrix matrix = new Matrix();
        matrix.setScale((rect[2] - rect[0]) / bitmap.getWidth(), (rect[3] - rect[1]) / bitmap.getHeight());
        matrix.postTranslate(rect[0], rect[1]);
        setImageMatrix(matrix);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square using the smaller measured side; measuring 1080 by 1500 yields 1080 by
        // 1080.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateMatrix();
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false when disabled, not in fill mode or without a bitmap lets the touch go to
        // other handlers.
        if (!isEnabled() || !fill || bitmap == null) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                startOffsetX = offsetX;
                startOffsetY = offsetY;
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset change is the finger movement divided by the spare space, view size
                // minus drawn image size, which is negative when the image overflows. With a
                // 1000-pixel view and a 1500-pixel-wide image, spare is -500, so dragging right by
                // 100 gives start minus 0.2, clamped to 0 to 1.
                float[] rect = WatermarkImageUtils.computeImageRect(
                        bitmap.getWidth(), bitmap.getHeight(), 0, 0, getWidth(), true, startOffsetX, startOffsetY);
                float spareX = getWidth() - (rect[2] - rect[0]);
                float spareY = getHeight() - (rect[3] - rect[1]);
                // Spare space under one pixel means the image fits on that axis; the offset then
                // stays at its start value, and the division by near zero is avoided.
                offsetX = Math.abs(spareX) < 1 ? startOffsetX : Math.max(0, Math.min(1, startOffsetX + (event.getX() - touchStartX) / spareX));
                offsetY = Math.abs(spareY) < 1 ? startOffsetY : Math.max(0, Math.min(1, startOffsetY + (event.getY() - touchStartY) / spareY));
                updateMatrix();
                return true;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                // The listener gets the offsets on every release, including a tap with no
                // movement; super.performClick then fires the normal click handling.
                if (cropListener != null) cropListener.accept(offsetX, offsetY);
                super.performClick();
                return true;
            // Cancel restores the starting offsets and does not notify cropListener.
            case MotionEvent.ACTION_CANCEL:
                offsetX = startOffsetX;
                offsetY = startOffsetY;
                updateMatrix();
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        // Any other action, such as an extra pointer, is consumed but changes nothing.
        return true;
    }
}
