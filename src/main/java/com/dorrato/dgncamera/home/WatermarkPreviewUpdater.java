/*
 * Redraws the watermark preview from the current settings and updates the size and opacity labels.
 * The frame's size is read when the task runs, so running it before layout gives a zero-sized
 * preview.
 */
package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

public final class WatermarkPreviewUpdater implements Runnable {
    public final WatermarkSettings settings;
    public final View preview;
    public final HomeWatermarkImages images;
    public final FrameLayout frame;
    public final int baseWidth;
    public final View controls;

    public WatermarkPreviewUpdater(WatermarkSettings watermarkSettings, View view, HomeWatermarkImages homeWatermarkImages, FrameLayout frameLayout, int i, View view2) {
        this.settings = watermarkSettings;
        this.preview = view;
        this.images = homeWatermarkImages;
        this.frame = frameLayout;
        this.baseWidth = i;
        this.controls = view2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The time is taken once per run and passed to bindTo for this redraw.
        long currentTimeMillis = System.currentTimeMillis();
        WatermarkSettings settings = this.settings;
        View preview = this.preview;
        settings.bindTo(preview, currentTimeMillis);
        images.bindViews(preview, settings);
        View frame = this.frame;
        // The scale is the frame's current width over baseWidth, computed in float, so a 540 px
        // frame with a baseWidth of 1080 draws the watermark at 0.5.
        BitmapUtils.layoutWatermarkView(preview, settings, frame.getWidth(), frame.getHeight(), 0, 0, (float) frame.getWidth() / baseWidth);
        // A settings.size of 0.75 is shown as 75%, and opacity uses the same rounding after a
        // fixed prefix.
        View controls = this.controls;
        ((TextView) controls.findViewById(R.id.watermark_size_label))
                .setText("" + Math.round(settings.size * 100.0F) + "%");
        ((TextView) controls.findViewById(R.id.watermark_opacity_label))
                .setText("\u80cc\u666f\u4e0d\u900f\u660e\u5ea6  " + Math.round(settings.opacity * 100.0F) + "%");
    }
}
