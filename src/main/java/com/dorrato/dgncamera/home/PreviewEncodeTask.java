package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Runs on the model's worker: copies the photo (prepareSource), scales it with the settings,
 * encodes it as JPG (on white) or PNG at the chosen quality and measures the bytes, then posts the
 * pair to the main thread (DeferredAction kind 5), which drops it when generation is stale.
 */
public final class PreviewEncodeTask implements Runnable {
    public final ImageCompressionModel model;
    public final int generation;
    public final String uri;
    public final CompressionSettings settings;
    public final ArrayList<String> uris;

    public PreviewEncodeTask(ImageCompressionModel model, int generation, String uri, CompressionSettings settings, ArrayList<String> uris) {
        this.model = model;
        this.generation = generation;
        this.uri = uri;
        this.settings = settings;
        this.uris = uris;
    }

    @Override
    public void run() {
        BitmapPair pair = new BitmapPair();
        pair.uri = uri;
        Bitmap scaled = null;
        try {
            pair.settingsJson = settings.toJson().toString();
            model.prepareSource(uri);
            pair.originalBytes = model.sourceFile.length();
            pair.inSize = BitmapUtils.getOrientedSize(model.sourceFile);
            scaled = DraftFiles.renderSourceBitmap(model.sourceFile, settings);
            pair.outSize = new int[]{scaled.getWidth(), scaled.getHeight()};
            if (!settings.png) {
                // JPG has no alpha, so transparent pixels are laid on white first.
                Bitmap flat = Bitmap.createBitmap(scaled.getWidth(), scaled.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(flat);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(scaled, 0, 0, null);
                scaled.recycle();
                scaled = flat;
            }
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            if (!scaled.compress(settings.png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, settings.quality, encoded))
                throw new java.io.IOException("照片编码失败");
            pair.estimatedBytes = encoded.size();
            byte[] data = encoded.toByteArray();
            pair.preview = BitmapFactory.decodeByteArray(data, 0, data.length);
            pair.original = BitmapUtils.loadOrientedBitmap(model.sourceFile, true);
            pair.totalOriginalBytes = model.totalSize(uris, uri, pair.originalBytes);
        } catch (Exception | OutOfMemoryError error) {
            pair.error = BatchTask.compressionErrorMessage(error);
        } finally {
            if (scaled != null) scaled.recycle();
        }
        model.mainHandler.post(new androidx.profileinstaller.DeferredAction(model, generation, pair, 5));
    }
}
