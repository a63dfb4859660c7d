/*
 * Copies a captured JPEG out of an ImageReader and hands the bytes, with the last capture time, to
 * the camera controller's pending callback.
 */
package com.dorrato.dgncamera.home;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import java.nio.ByteBuffer;

public final class JpegImageListener implements ImageReader.OnImageAvailableListener {
  public final HomeCameraController camera; public final int requestId;
  public JpegImageListener(HomeCameraController camera, int requestId) { this.camera = camera; this.requestId = requestId; }
  @Override public final void onImageAvailable(ImageReader reader) {
    HomeCameraController self = camera; int requestId = this.requestId;
    try (Image image = reader.acquireNextImage()) {
      // An image from an older session, or one arriving when no callback is waiting, is closed and
      // dropped.
      if (image == null || requestId != self.sessionId || self.pendingCallback == null) return;
      ByteBuffer buffer = image.getPlanes()[0].getBuffer(); byte[] bytes = new byte[buffer.remaining()];
      // The callback is cleared before it is invoked, so one capture is delivered at most once.
      buffer.get(bytes); EncodeCallback callback = self.pendingCallback; self.pendingCallback = null;
      callback.onData(bytes, self.lastCaptureTime);
    } catch (RuntimeException error) {
      Log.w("HomeCamera", "Cannot read JPEG", error);
      if (requestId == self.sessionId) self.failCapture("无法读取照片，请重试");
    }
  }
}
