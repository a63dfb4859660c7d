/*
 * Deferred call that runs one of seven ImageCompressionActivity steps, chosen by action. The steps
 * range from refreshing state and list to starting, finishing and reporting a compression.
 */
package com.dorrato.dgncamera.home;

public final class ImageCompressionRunnable implements Runnable {
    // Selects which activity callback is run.
    public final int action;
    public final ImageCompressionActivity activity;

    /**
     * Holds a strong reference to the activity until the runnable is run or dropped.
     */
    public ImageCompressionRunnable(ImageCompressionActivity imageCompressionActivity, int action) {
        this.action = action;
        this.activity = imageCompressionActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ImageCompressionActivity.refreshState(this.activity);
                return;
            case 1:
                ImageCompressionActivity.refreshList(this.activity);
                return;
            case 2:
                ImageCompressionActivity.showResult(this.activity);
                return;
            case 3:
                ImageCompressionActivity.startCompression(this.activity);
                return;
            case 4:
                ImageCompressionActivity.finishCompression(this.activity);
                return;
            case 5:
                ImageCompressionActivity.showSavedMessage(this.activity);
                return;
            // Any action above 5 shows the failure message, so the distinct actions are 0 to 6.
            default:
                ImageCompressionActivity.showFailedMessage(this.activity);
                return;
        }
    }
}
