/*
 * Pinch handler that multiplies the watermark size by each gesture step, keeps it within 0.5 to
 * 1.5, mirrors it on the seek bar and refreshes the preview.
 */
package com.dorrato.dgncamera.home;

import android.view.ScaleGestureDetector;
import android.widget.SeekBar;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final WatermarkSettings zoomState; // 水印设置，缩放值保存在其中
    public final SeekBar seekBar;
    public final WatermarkPreviewUpdater callback; // 缩放变化后的回调

    public ZoomScaleListener(WatermarkSettings zoomState, SeekBar seekBar, WatermarkPreviewUpdater callback) {
        this.zoomState = zoomState;
        this.seekBar = seekBar;
        this.callback = callback;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        WatermarkSettings state = this.zoomState;
        state.size = BitmapUtils.clamp(state.size * detector.getScaleFactor(), 0.5f, 1.5f);
        // The bar maps size linearly: 0.5 gives 0, 1.0 gives 50, and 1.5 gives 100.
        this.seekBar.setProgress(Math.round((this.zoomState.size - 0.5f) * 100.0f)); // 设置自定义滑块按钮位置
        this.callback.run();
        return true;
    }
}
