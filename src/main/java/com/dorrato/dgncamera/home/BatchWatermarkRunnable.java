package com.dorrato.dgncamera.home;

/**
 * Runnable passing a text to BatchWatermarkActivity.
 */
public final class BatchWatermarkRunnable implements Runnable {

    public final int mode;
    public final BatchWatermarkActivity activity;
    public final String text;

    public BatchWatermarkRunnable(BatchWatermarkActivity activity, String text, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // The same text goes to one of three handlers. Any mode above 1 finishes with the text.
        switch (this.mode) {
        case 0:
            BatchWatermarkActivity.applyStatusText(this.activity, this.text);
            break;
        case 1:
            BatchWatermarkActivity.showStatusText(this.activity, this.text);
            break;
        default:
            BatchWatermarkActivity.finishWithText(this.activity, this.text);
            break;
        }
    }
}
