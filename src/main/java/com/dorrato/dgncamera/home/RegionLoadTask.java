/*
 * Drives the tiled loading of an ImagePreviewDialog by task id. Id 0 recycles its decoder. Id 1
 * opens the image, reads its EXIF orientation and fills the decoder, rotation matrices and rotated
 * size, then posts id 2 on success or id 3 on failure through listView. Id 2 shows the ready state
 * and enables confirmation, and any other id shows an error; both change the views only while the
 * dialog is not dismissed.
 */
package com.dorrato.dgncamera.home;

import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class RegionLoadTask implements Runnable {
    public final int task;
    public final ImagePreviewDialog viewer;

    public RegionLoadTask(ImagePreviewDialog viewer, int task) {
        this.task = task;
        this.viewer = viewer;
    }

    @Override
    public void run() {
        switch (task) {
            case 0: {
                BitmapRegionDecoder decoder = viewer.decoder;
                if (decoder != null) {
                    decoder.recycle();
                }
                return;
            }
            case 1: {
                Uri source = viewer.uri;
                try {
                    int orientation = android.media.ExifInterface.ORIENTATION_NORMAL;
                    // The uri is opened twice because reading EXIF consumes its stream. An
                    // unreadable EXIF keeps the normal orientation rather than failing the load.
                    try (InputStream exifStream = viewer.getContext().getContentResolver().openInputStream(source)) {
                        if (exifStream != null) {
                            orientation = new ExifInterface(exifStream).getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        }
                    } catch (IOException ignored) {
                    }
                    try (InputStream stream = viewer.getContext().getContentResolver().openInputStream(source)) {
                        if (stream == null) throw new IOException("文件无法读取");
                        viewer.decoder = BitmapRegionDecoder.newInstance(stream, false);
                    }
                    if (viewer.decoder == null) throw new IOException("此文件无法分块查看");
                    viewer.rotationMatrix = ImagePreviewDialog.exifMatrix(orientation);
                    android.graphics.RectF bounds = new android.graphics.RectF(0, 0, viewer.decoder.getWidth(), viewer.decoder.getHeight());
                    // Mapping the decoder rectangle through the rotation can give negative
                    // coordinates, and the post-translate moves it back to the origin. If the
                    // mapped rectangle has left -3000, top 0, width 3000 and height 4000, the
                    // shift adds 3000 to x and imageWidth becomes 3000.
                    viewer.rotationMatrix.mapRect(bounds);
                    viewer.rotationMatrix.postTranslate(-bounds.left, -bounds.top);
                    // The inverse maps displayed coordinates back to the decoder's unrotated
                    // coordinates.
                    viewer.inverseMatrix = new Matrix();
                    viewer.rotationMatrix.invert(viewer.inverseMatrix);
                    viewer.imageWidth = Math.round(bounds.width());
                    viewer.imageHeight = Math.round(bounds.height());
                    // A zero-sized result fails here, before any success post.
                    if (viewer.imageWidth < 1 || viewer.imageHeight < 1) {
                        throw new IOException("图片尺寸无效");
                    }
                    // Width capped to 2048 pixels.
                    viewer.sampleSize = Math.max(1, Math.min(viewer.imageWidth, 2048));
                    viewer.listView.post(new RegionLoadTask(viewer, 2));
                } catch (Exception | OutOfMemoryError exception) {
                    viewer.listView.post(new RegionLoadTask(viewer, 3));
                }
                return;
            }
            case 2: {
                if (!viewer.dismissed) {
                    viewer.titleView.setText("上下滑动查看完整图片 · 放大后可左右滑动");
                    viewer.listView.setAdapter(new HomeGridAdapter(viewer, 0));
                    viewer.confirmButton.setEnabled(true);
                }
                return;
            }
            default: {
                if (!viewer.dismissed) {
                    viewer.titleView.setText("无法读取大图，请返回刷新或检查文件");
                }
                return;
            }
        }
    }
}
