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
        // The same text goes to one of three handlers: an output uri, a field name or a task id. Any
        // mode above 1 opens the task.
        switch (this.mode) {
        case 0:
            this.activity.onViewSuccessOutput(this.text);
            break;
        case 1:
            this.activity.toggleFieldVisibility(this.text);
            break;
        default:
            this.activity.startTaskById(this.text);
            break;
        }
    }
}
