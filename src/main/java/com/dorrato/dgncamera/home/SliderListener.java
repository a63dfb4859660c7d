/*
 * Receives an int from a slider and sends it to the owning activity, with the mode choosing the
 * handler. Modes 0 and 1 cast the activity to BatchWatermarkActivity for size or opacity, and any
 * other mode passes the value to ImageCompressionActivity's slider handler; a mismatched activity
 * type throws ClassCastException.
 */
package com.dorrato.dgncamera.home;

import com.dorrato.dgncamera.activity.AdPageActivity;

import java.util.function.IntConsumer;

/**
 * Int value listener; mode 0 and 1 go to BatchWatermarkActivity, other modes to ImageCompressionActivity.
 */
public final class SliderListener implements IntConsumer {

    public final int mode;
    public final AdPageActivity activity;

    public SliderListener(AdPageActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void accept(int value) {
        switch (this.mode) {
        case 0:
            ((BatchWatermarkActivity) this.activity).onSizeChangedInternal(value);
            break;
        case 1:
            ((BatchWatermarkActivity) this.activity).onOpacityChanged(value);
            break;
        default:
            ImageCompressionActivity.onSliderValue((ImageCompressionActivity) this.activity, value);
            break;
        }
    }
}
