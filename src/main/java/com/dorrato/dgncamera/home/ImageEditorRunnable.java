/*
 * Defers an action on an exported image in ImageEditorActivity until it is run, carrying the
 * activity and a StoredImage. Mode 0 opens the export and any other mode shares it; the handler
 * field holds the StoredImage passed in as info.
 */
package com.dorrato.dgncamera.home;

/**
 * mode 0: ImageEditorActivity.openExportedImage(activity, info)
 * other modes: ImageEditorActivity.shareExport(activity, info)
 */
public final class ImageEditorRunnable implements Runnable {

    public final int mode;
    public final ImageEditorActivity activity;
    public final StoredImage handler;

    public ImageEditorRunnable(ImageEditorActivity activity, StoredImage info, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.handler = info;
    }

    @Override
    public void run() {
        switch (this.mode) {
        case 0:
            ImageEditorActivity.openExportedImage(this.activity, this.handler);
            break;
        default:
            ImageEditorActivity.shareExport(this.activity, this.handler);
            break;
        }
    }
}
