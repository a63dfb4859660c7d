/*
 * Wraps one GifMakerActivity operation as a Runnable. The action code given at construction picks
 * which static method receives the activity when run executes.
 */
package com.dorrato.dgncamera.home;

public final class GifMakerRunnable implements Runnable {
    public final int action;
    public final GifMakerActivity activity;

    public GifMakerRunnable(GifMakerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                GifMakerActivity.openAppSettings(activity);
                break;
            case 1:
                GifMakerActivity.saveDraft(activity);
                break;
            case 2:
                GifMakerActivity.requestHistory(activity);
                break;
            case 3:
                GifMakerActivity.saveDraftAndExit(activity);
                break;
            case 4:
                GifMakerActivity.onTimingClick(activity);
                break;
            case 5:
                GifMakerActivity.onSortClick(activity);
                break;
            case 6:
                GifMakerActivity.runDeferredAction(activity);
                break;
            // Codes 0 to 6 each map to their own method; 7 and any other value, including
            // negatives, run onRemoveClick.
            default:
                GifMakerActivity.onRemoveClick(activity);
                break;
        }
    }
}
