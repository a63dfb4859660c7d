/*
 * Deferred call that carries one int into ImageCompressionActivity: action 0 sends it as progress,
 * and any other action sends it as the compressed count.
 */
package com.dorrato.dgncamera.home;

public final class ImageCompressionDelayedRunnable implements Runnable {
    // Selects which activity callback receives the value.
    public final int action;
    public final ImageCompressionActivity activity;
    public final int value;

    /**
     * value comes before action in this constructor.
     */
    public ImageCompressionDelayedRunnable(ImageCompressionActivity imageCompressionActivity, int value, int action) {
        this.action = action;
        this.activity = imageCompressionActivity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                ImageCompressionActivity.updateProgress(this.activity, value);
                return;
            default:
                ImageCompressionActivity.showCompressedCount(activity, value);
                return;
        }
    }
}
