/*
 * Runnable that runs one HomeActivity action chosen by mode.
 */
package com.dorrato.dgncamera.home;

public final class HomeActivityAction implements Runnable {
    public final int mode;
    public final HomeActivity activity;

    public HomeActivityAction(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Mode 0 updates the camera, mode 1 posts a watermark refresh onto the home page view's
        // queue, and any other mode opens the watermark favorites.
        switch (mode) {
            case 1:
                activity.homePage.post(activity::refreshWatermark);
                break;
            default:
                activity.openWatermarkFavorites();
                break;
            case 0:
                activity.updateCamera();
                break;
        }
    }
}
