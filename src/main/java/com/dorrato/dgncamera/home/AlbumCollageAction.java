package com.dorrato.dgncamera.home;

/**
 * Mode 0 asks the activity to remove the photo named by value. Every other mode restores the draft
 * named by value.
 */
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
        switch (mode) {
            default:
                activity.lastRender = "";
                activity.model.loaded = true;
                activity.model.perform(() -> activity.model.restore(value), "草稿已恢复");
                break;
            case 0:
                activity.change(config -> AlbumCollageActivity.removePhotoFromEdit(value, config));
                break;
        }
    }
}
