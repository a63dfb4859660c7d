/*
 * Lets the user drag the watermark view across the preview while a pinch detector sees the same
 * events. startX and startY hold raw screen coordinates. Each single-finger move turns the delta
 * into a fraction of the free travel space, updates posX and posY in the shared WatermarkSettings,
 * and calls the preview updater.
 */
package com.dorrato.dgncamera.home;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

public final class DragTouchListener implements View.OnTouchListener {
    public final HomeActivity activity; // 所属Activity，用于读取屏幕密度
    public final WatermarkSettings state;
    public final FrameLayout container;
    public final View view;
    public final int containerSize;
    public final WatermarkPreviewUpdater callback; // 位置变化后的回调
    public final ScaleGestureDetector detector;
    public float startX;
    public float startY;

    public DragTouchListener(ScaleGestureDetector detector, HomeActivity activity, FrameLayout container, int containerSize, WatermarkSettings state, View view, WatermarkPreviewUpdater callback) {
        this.detector = detector;
        this.activity = activity;
        this.container = container;
        this.containerSize = containerSize;
        this.state = state;
        this.view = view;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector is fed first, so isInProgress below reflects this event; every event is
        // consumed by returning true.
        this.detector.onTouchEvent(event);
        // On a pointer up the anchor moves to a finger that stays down, so lifting one finger
        // causes no jump.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // keep is the index of a pointer that stays down: pointer 1 when pointer 0 lifts,
            // otherwise pointer 0. Adding getX(keep) minus getX() shifts the raw position to that
            // pointer.
            int keep = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            this.startX = event.getRawX() + event.getX(keep) - event.getX();
            this.startY = event.getRawY() + event.getY(keep) - event.getY();
            return true;
        }
        // The drag applies only with one pointer and no pinch in progress.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !this.detector.isInProgress()) {
            float density = this.activity.getResources().getDisplayMetrics().density;
            View currentContainer = this.container;
            int previewMargin = Math.round((density * 14.0f) * currentContainer.getWidth() / this.containerSize); // 计算预览窗口内边距
            // Example: a 1000 px container, a 200 px view and 28 px margins leave 744 px of
            // travel, so a 74 px drag moves posX by about 0.1. The clamp holds it in 0..1, and
            // Math.max keeps the divisor at least 1.
            this.state.posX = BitmapUtils.clamp(this.state.posX + ((event.getRawX() - this.startX) / Math.max(1, (currentContainer.getWidth() - this.view.getWidth()) - (previewMargin * 2))), 0.0f, 1.0f);
            this.state.posY = BitmapUtils.clamp(this.state.posY + ((event.getRawY() - this.startY) / Math.max(1, (currentContainer.getHeight() - this.view.getHeight()) - (previewMargin * 2))), 0.0f, 1.0f);
            this.startX = event.getRawX();
            this.startY = event.getRawY();
            this.callback.run();
            return true;
        }
        return true;
    }
}
