/*
 * Defers a result-text update for a path on ImageCompressionActivity: kind 0 calls
 * applyResultText, and any other kind calls showResultText.
 */
package com.dorrato.dgncamera.home;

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
                    ImageCompressionActivity.applyResultText(activity, path);
                    return;
            }

        default:
            {
                    ImageCompressionActivity.showResultText(activity, path);
                    return;
            }
        }
    }

}
