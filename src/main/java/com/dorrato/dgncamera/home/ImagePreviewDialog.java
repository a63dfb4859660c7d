/*
 * Full-screen dialog that previews the image at a URI as strips shown in a ListView, with strips
 * decoded through a BitmapRegionDecoder on the dialog's own single-thread executor. dismiss
 * detaches the list's adapter and queues a RegionLoadTask before shutting that executor down, so
 * the task runs after every strip decode already queued. exifMatrix turns an EXIF orientation
 * value into a Matrix.
 */
package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImagePreviewDialog extends Dialog {
    public final Uri uri;
    /**
     * One thread keeps strip decodes and the final task from dismiss in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public AppCompatButton confirmButton;
    public TextView titleView;
    public Matrix inverseMatrix;
    public Matrix rotationMatrix;
    public int imageWidth, imageHeight, sampleSize;
    public int rotation = 1;
    public int displayRange;
    public BitmapRegionDecoder decoder;
    public ListView listView;
    /**
     * Volatile so that work on the executor thread sees a dismissal made on another thread.
     */
    public volatile boolean dismissed;

    public ImagePreviewDialog(WorkDetailActivity owner, Uri uri) {
        super(owner, android.R.style.Theme_Material_NoActionBar);
        this.uri = uri;
    }

    @Override
    public final void dismiss() {
        // The flag makes repeated dismiss calls run the cleanup only once. The adapter is cleared
        // first so getView cannot queue further strips, because execute on a shut-down executor is
        // rejected.
        if (!dismissed) {
            dismissed = true;
            if (listView != null) listView.setAdapter(null);
            executor.execute(new RegionLoadTask(this, 0));
            executor.shutdown();
        }
        super.dismiss();
    }

    public final int dp(int value) {
        // Converts dp to pixels using the screen density, rounded; for example 12 dp at density
        // 2.75 is 33 px.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /** 将 EXIF 方向值转换为等价变换矩阵。 */
    public static Matrix exifMatrix(int orientation) {
        Matrix matrix = new Matrix();
        // Any other value, including normal and undefined, leaves the identity matrix.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            // Transpose and transverse rotate first and then mirror horizontally, since postScale
            // is applied after the rotation.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
        }
        return matrix;
    }
}
