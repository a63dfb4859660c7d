/*
 * Decodes one horizontal strip of a large image in the background for the preview list, then posts
 * the result to the list's thread. The strip's view rows, top to bottom, are mapped back through
 * the dialog's inverseMatrix to a source region, decoded at a power-of-two sample size and rotated
 * with rotationMatrix. The bitmap is delivered through MultiTaskRunnable in mode 5; on failure a
 * DispatchRunnable with code 14 is posted instead, and both carry tag and imageView.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;

public final class TileDecoder implements Runnable {
    public final int top, bottom, maxSize, tileIndex; public final String tag;
    public final HomeGridAdapter owner; public final ImageView imageView;
    public TileDecoder(HomeGridAdapter source, int start, int end, int size, ImageView view, String token, int index) {
        owner = source; top = start; bottom = end; maxSize = size; imageView = view; tag = token; tileIndex = index;
    }

    @Override public void run() {
        HomeGridAdapter adapter = owner; ImagePreviewDialog source = (ImagePreviewDialog) adapter.source;
        // 查看器已经关闭时，直接废弃解码结果。
        if (source.dismissed) return;

        Bitmap raw = null, result = null;
        try {
            RectF area = new RectF(0, top, source.imageWidth, bottom);
            source.inverseMatrix.mapRect(area);

            // The mapped rectangle is rounded outward and clamped to the decoder's size, so a
            // strip at an edge requests only pixels that exist.
            Rect bounds = new Rect(
                    Math.max(0, (int) Math.floor(area.left)),
                    Math.max(0, (int) Math.floor(area.top)),
                    Math.min(source.decoder.getWidth(), (int) Math.ceil(area.right)),
                    Math.min(source.decoder.getHeight(), (int) Math.ceil(area.bottom))
            );

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Example: a 1000x30000 region must get under 2,097,152 pixels after sampling;
            // 30,000,000 / 16 = 1,875,000, so the loop stops at inSampleSize 4, and the width,
            // 1000 / 4 = 250, stays under limit * 2.
            options.inSampleSize = 1; int limit = Math.min(2048, maxSize);

            // 增大采样倍数，直到局部区域足够小，避免超长图一次解码占满内存。
            while (bounds.width() / options.inSampleSize > limit * 2 || bounds.width()
                    *(long) bounds.height() / options.inSampleSize / options.inSampleSize > 2048 * 1024)
                options.inSampleSize *= 2;

            raw = source.decoder.decodeRegion(bounds, options);
            if (raw == null) throw new IOException("图片解码失败");

            result = Bitmap.createBitmap(raw, 0, 0, raw.getWidth(), raw.getHeight(), source.rotationMatrix, true);
            // createBitmap can return the source itself when the transform changes nothing, so raw
            // is recycled only when it is a different object; clearing it keeps the catch block
            // from recycling it twice.
            if (raw != result) {raw.recycle(); raw = null;}

            source.listView.post(new MultiTaskRunnable(adapter, imageView, tag, result, 5));
        } catch (Exception|OutOfMemoryError e) {
            // Both bitmaps are recycled on failure, so a half-finished tile never reaches the
            // list.
            if (result != null) result.recycle();
            if (raw != null) raw.recycle();
            Log.w("WorkImageViewer", "Cannot decode tile " + tileIndex, e);

            source.listView.post(new DispatchRunnable(14, tag, adapter, imageView));
        }
    }
}
