/*
 * Pairs a Bitmap with a text label in two final fields set once by the constructor.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;

public final class BitmapLabel {
   public final Bitmap bitmap; public final String label;
   public BitmapLabel(Bitmap b, String text) {bitmap = b; label = text;}
}
