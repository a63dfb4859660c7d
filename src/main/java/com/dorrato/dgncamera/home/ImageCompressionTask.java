package com.dorrato.dgncamera.home;

/**
 * Hands a task id or output uri back to the activity. Kind 0 opens the task; any other kind views
 * the output.
 */
public final class ImageCompressionTask implements Runnable {

    public final int kind;

    public final ImageCompressionActivity activity;

    public final String path;

    public ImageCompressionTask(ImageCompressionActivity activity, String path, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.path = path;
    }

    @Override
    public void run() {

        switch (kind) {
            case 0:
            {
                    activity.openTask(path);
                    return;
            }

        default:
            {
                    activity.viewOutput(path);
                    return;
            }
        }
    }

}
