package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;

/**
 * Pairs a rendered bitmap with its EditState and whether it was rendered for the crop tab.
 */
public final class RenderResult {
        public final Bitmap bitmap; public final EditState state; public final boolean cropMode;
        public RenderResult(Bitmap bitmap, EditState state, boolean cropMode) { this.bitmap = bitmap; this.state = state; this.cropMode = cropMode; }
    }
