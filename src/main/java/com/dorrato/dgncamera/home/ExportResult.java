package com.dorrato.dgncamera.home;

import android.net.Uri;

/**
 * One collage export in the gallery: its MediaStore uri, file name, format ("JPG"/"PNG"), the
 * size written, the width asked for, the byte count and the time it was saved.
 */
public final class ExportResult {
    public final Uri uri;
    public final String name;
    public final String format;
    public final int width;
    public final int height;
    public final int requestedWidth;
    public final long bytes;
    public final long time;

    public ExportResult(Uri uri, String name, String format, int width, int height, int requestedWidth, long bytes, long time) {
        this.uri = uri;
        this.name = name;
        this.format = format;
        this.width = width;
        this.height = height;
        this.requestedWidth = requestedWidth;
        this.bytes = bytes;
        this.time = time;
    }
}
