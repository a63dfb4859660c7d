package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;

/** 中文：预览图及其说明文字。 English: A preview bitmap with its caption. */
public final class LoadedBitmap {
    public final Bitmap bitmap;
    public final String label;

    public LoadedBitmap(Bitmap bitmap, String label) { this.bitmap = bitmap; this.label = label; }
}
