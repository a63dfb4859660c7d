/*
 * Queues a WatermarkFavoritesActivity action to run later. Mode 0 calls rebuild and any other mode
 * toggles the catalog; the listener keeps no state besides the activity.
 */
package com.dorrato.dgncamera.home;

/**
 * Runnable forwarding to WatermarkFavoritesActivity.
 */
public final class WatermarkFavoritesRunnable implements Runnable {

    public final int mode;
    public final WatermarkFavoritesActivity activity;

    public WatermarkFavoritesRunnable(WatermarkFavoritesActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.mode) {
        case 0:
            WatermarkFavoritesActivity.rebuild(this.activity);
            break;
        default:
            WatermarkFavoritesActivity.toggleCatalog(this.activity);
            break;
        }
    }
}
