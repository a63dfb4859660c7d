package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;

/**
 * A rendered album collage preview, and the selected photo decoded for the crop view. Either bitmap
 * may be null. notice holds the render error, empty on success.
 */
public final class AlbumCollageResult {
    public final Bitmap previewBitmap;
    public final Bitmap focusBitmap;
    public final String selectedId;
    public final String notice;

    public AlbumCollageResult(Bitmap previewBitmap, Bitmap focusBitmap, String selectedId, String notice) {
        this.previewBitmap = previewBitmap;
        this.focusBitmap = focusBitmap;
        this.selectedId = selectedId;
        this.notice = notice;
    }
}
