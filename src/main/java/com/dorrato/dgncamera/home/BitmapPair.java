package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;

/**
 * One compression preview: the original and the actually encoded image of uri under the settings
 * settingsJson, with their byte sizes and pixel sizes. totalOriginalBytes is -1 when any photo of
 * the batch has an unknown size. A non-empty error means the encode failed.
 */
public final class BitmapPair {
    public Bitmap original;
    public Bitmap preview;
    public String error = "";
    public long originalBytes;
    public long estimatedBytes;
    public int[] inSize = {0, 0};
    public int[] outSize = {0, 0};
    public long totalOriginalBytes = -1;
    public String uri = "";
    public String settingsJson = "";
}
