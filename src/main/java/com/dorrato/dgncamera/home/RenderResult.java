package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;

/**
 * Pairs a rendered bitmap with its EditState and a flag.
 */
public final class RenderResult {
        public final Bitmap bitmap; public final EditState params; public final boolean flag;
        public RenderResult(Bitmap bitmap, EditState params, boolean flag) { this.bitmap = bitmap; this.params = params; this.flag = flag; }
    }
