package com.dorrato.dgncamera.home;

public final class ImageCompressionRunnable implements Runnable {
    // Selects which activity callback is run.
    public final int action;
    public final ImageCompressionActivity activity;

    public ImageCompressionRunnable(ImageCompressionActivity imageCompressionActivity, int action) {
        this.action = action;
        this.activity = imageCompressionActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.preview.run();
                return;
            case 1:
                this.activity.back();
                return;
            case 2:
                this.activity.history();
                return;
            case 3:
                this.activity.start();
                return;
            case 4:
                this.activity.process(true);
                return;
            case 5:
                this.activity.returnToForm();
                return;
            default:
                this.activity.openAppSettings();
                return;
        }
    }
}
