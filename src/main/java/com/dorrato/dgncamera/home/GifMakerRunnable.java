package com.dorrato.dgncamera.home;

/**
 * Posts one GifMakerActivity action by code. Any code outside 0..6 removes, so a new action needs
 * its own case.
 */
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
                activity.openAppSettings();
                break;
            case 1:
                activity.saveDraft();
                break;
            case 2:
                activity.requestHistory();
                break;
            case 3:
                activity.saveBeforeLeaving();
                break;
            case 4:
                activity.timing();
                break;
            case 5:
                activity.sort();
                break;
            case 6:
                activity.replacePhoto();
                break;
            default:
                activity.remove();
                break;
        }
    }
}
