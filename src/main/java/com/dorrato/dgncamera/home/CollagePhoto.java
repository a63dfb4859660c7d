package com.dorrato.dgncamera.home;

import android.net.Uri;

import java.io.File;

/**
 * One photo of the home collage draft: its file in the draft folder, when it was taken, its caption
 * and the focus point (0..1) used when it is cropped into a cell.
 */
public final class CollagePhoto {
    public final File file;
    public final long time;
    public final String caption;
    public final float x;
    public final float y;
    public final Uri uri;

    public CollagePhoto(File file, long time, String caption, float x, float y) {
        this.file = file;
        this.time = time;
        this.caption = caption;
        this.x = x;
        this.y = y;
        this.uri = Uri.fromFile(file);
    }
}
