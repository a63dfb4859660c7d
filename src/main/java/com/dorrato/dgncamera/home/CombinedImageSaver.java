/*
 * Renders both dual-camera photos into one bitmap sized from the aspect ratio, writes it as a JPEG
 * to a temporary file, crops it, stores both capture times in the EXIF user comment and renames it
 * over the combined file. Success posts action 17 with onDone to the main handler. Any exception
 * or out-of-memory error posts a DualErrorRunnable instead, and the bitmap is recycled in every
 * case.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.os.Handler;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

// Draws both camera photos onto one JPEG, tags it and moves it into place as the combined photo.
public final class CombinedImageSaver implements Runnable {
  public final HomeDualModel model; public final float ratio; public final boolean rearFirst, mirror;
  public final Watermark listener;
  public final DualResultRunnable onDone;

  public CombinedImageSaver(HomeDualModel model, float ratio, boolean rearFirst, boolean mirror,
                            Watermark listener, DualResultRunnable onDone) {
    this.model = model; this.ratio = ratio; this.rearFirst = rearFirst; this.mirror = mirror;
    this.listener = listener; this.onDone = onDone;
  }

  @Override
  public final void run() {
    HomeDualModel model = this.model; float ratio = this.ratio; boolean rearFirst = this.rearFirst;
    boolean mirror = this.mirror; Watermark listener = this.listener; DualResultRunnable onDone = this.onDone;
    Handler main = model.mainHandler;
    // Width starts at 1920 for ratios above 1 and at 1440 otherwise, and height is width divided
    // by ratio, capped at 2560 with the width recomputed. Ratio 0.5625 gives exactly 1440 by 2560.
    // Ratio 0.5 gives a height of 2880, which is capped to 2560, and the width becomes 1280.
    int baseWidth = ratio > 1f ? 1920 : 1440;
    int width = baseWidth, height = Math.max(1, Math.round(width / ratio));
    if (height > 2560) { height = 2560;
      width = Math.max(1, Math.round(height * ratio)); }
    Bitmap bitmap = null;
    try {
      bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      canvas.drawColor(android.graphics.Color.BLACK);
      // rearFirst picks which photo fills the primary bounds, and mirror goes to both bounds
      // helpers.
      HomeDualModel.drawPhoto(canvas, model.photoFile(rearFirst), DraftFiles.primaryBounds(mirror), width, height);
      HomeDualModel.drawPhoto(canvas, model.photoFile(!rearFirst), DraftFiles.secondaryBounds(mirror), width, height);
      File out = new File(model.dualDir, "combined-next.jpg");
      try (FileOutputStream stream = new FileOutputStream(out)) {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) throw new IOException("JPEG encode");
        // Syncing before the stream closes puts the encoded bytes on storage before the file is
        // reopened for cropping and EXIF.
        stream.getFD().sync();
      }
      // The later of the two capture times is passed to the crop step.
      WatermarkImageUtils.cropImageFile(out, ratio, Math.max(model.rearTime, model.frontTime), listener, false, 95, false);
      ExifInterface exif = new ExifInterface(out.getPath());
      exif.setAttribute(ExifInterface.TAG_USER_COMMENT,
          "rear=" + model.rearTime + ";front=" + model.frontTime);
      exif.saveAttributes();
      // All edits go to combined-next.jpg, and the combined file is replaced by this rename only
      // after every earlier step succeeded.
      Os.rename(out.getPath(), model.combinedFile().getPath());
      main.post(new AlbumCollageResultAction(17, model, onDone));
    } catch (Exception | OutOfMemoryError error) {
      main.post(new DualErrorRunnable(model, 0));
    } finally {
      if (bitmap != null) bitmap.recycle();
    }
  }
}
