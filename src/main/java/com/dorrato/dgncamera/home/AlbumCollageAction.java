/*
 * Runnable that defers one of two static AlbumCollageActivity callbacks, picked by mode, passing
 * along the stored activity and string.
 */
package com.dorrato.dgncamera.home;

public final class AlbumCollageAction implements Runnable {
    public final int mode;
    public final AlbumCollageActivity activity;
    public final String value;

    public AlbumCollageAction(AlbumCollageActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        // Mode 0 asks to remove the photo named by value; every other mode, including 1, restores
        // a draft from value.
        switch (mode) {
            default:
                AlbumCollageActivity.onDraftRestored(activity, value);
                break;
            case 0:
                AlbumCollageActivity.onPhotoRemoveRequested(activity, value);
                break;
        }
    }
}
