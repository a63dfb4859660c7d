/*
 * Writes captured photo bytes to a private .jpg file, records it as the pending photo in shared
 * preferences, then hands off to HomePhotoModel.saveToAlbum. On any exception it deletes the
 * private file unless the model already points to it, keeps the raw bytes in pendingImage and
 * posts an error state that offers a retry.
 */
package com.dorrato.dgncamera.home;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public final class PhotoSaveTask implements Runnable {
    public final HomePhotoModel model;
    public final byte[] data;
    public final Watermark callback;
    public final long timestamp;
    public final boolean composite;

    public PhotoSaveTask(HomePhotoModel model, byte[] data, Watermark callback, long timestamp, boolean composite) {
        this.model = model;
        this.data = data;
        this.callback = callback;
        this.timestamp = timestamp;
        this.composite = composite;
    }

    @Override
    public final void run() {
        HomePhotoModel _this = model;
        byte[] data = this.data;
        Watermark callback = this.callback;
        long timestamp = this.timestamp;
        boolean composite = this.composite;

        // A random name stops repeated captures from overwriting each other's files.
        File file = new File(_this.getApplication().getFilesDir(),
                "photo-" + UUID.randomUUID() + ".jpg");
        try {
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(data);
                // sync forces the bytes to storage before the file is recorded as pending.
                output.getFD().sync();
            }
            // The optional watermark is written next to the photo, at the same path with a
            // .watermark suffix.
            if (callback != null)
                callback.writeToFile(new File(file.getPath() + ".watermark"));
            // photoFile is set before the preferences commit, so a failure after this point
            // keeps the file for a retry.
            _this.photoFile = file;
            _this.timestamp = timestamp;
            // commit is synchronous and returns false on failure, which is turned into an
            // exception so the catch block handles it. The original_uri and original_saved entries
            // from an earlier photo are removed in the same edit.
            if (!_this.prefs().edit().remove("original_uri").remove("original_saved")
                    .putString("pending", file.getName()).putLong("time", _this.timestamp)
                    .putFloat("aspect", _this.aspect).putBoolean("composite", composite)
                    .putBoolean("output_png", _this.outputPng).putInt("output_quality", _this.quality)
                    .putBoolean("keep_original", _this.keepOriginal)
                    .commit())
                throw new IOException("无法记录待保存照片");
            _this.saveToAlbum();
        } catch (Exception exception) {
            Log.w("HomePhoto", "Cannot retain captured photo", exception);
            // Cleanup runs only when photoFile does not refer to this file, that is when the
            // failure came before photoFile was set; a file that cannot be deleted is only logged.
            if (!file.equals(_this.photoFile) && file.exists() && !file.delete()) {
                Log.w("HomePhoto", "Incomplete private photo cleanup deferred");
            }
            if (!file.equals(_this.photoFile))
                new File(file.getPath() + ".watermark").delete();
            // 保留原始数据，以便重试保存。
            _this.pendingImage = data;
            _this.timestamp = timestamp;
            _this.state.postValue(new PhotoResult(4, "空间不足或写入失败，照片仍保留，可重试保存", null));
        }
    }
}
