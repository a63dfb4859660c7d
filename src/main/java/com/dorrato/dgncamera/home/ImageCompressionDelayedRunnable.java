package com.dorrato.dgncamera.home;

public final class ImageCompressionDelayedRunnable implements Runnable {
    // 0 opens the picker for the failed item at value; any other action picks resize mode value.
    public final int action;
    public final ImageCompressionActivity activity;
    public final int value;

    public ImageCompressionDelayedRunnable(ImageCompressionActivity imageCompressionActivity, int value, int action) {
        this.action = action;
        this.activity = imageCompressionActivity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                this.activity.onReplaceRequested(value);
                return;
            default:
                activity.config.mode = value; activity.changed(); activity.buildForm(); activity.schedulePreview();
                return;
        }
    }
}
