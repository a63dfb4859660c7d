/*
 * Tracks one camera photo from capture to its album entry, kept across screen recreation as a
 * ViewModel. The screen calls startCapture, then saveNewPhoto hands the image bytes to a
 * PhotoSaveTask on a single-thread executor. retrySave either resubmits held bytes or reruns
 * saveToAlbum on a private file already written. saveToAlbum copies and crops that file, may store
 * the untouched original, writes and publishes a MediaStore row, then clears the pending keys in
 * the "home_photo" preferences. A stored pending file name lets a new instance resume with a
 * retry.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class HomePhotoModel extends AndroidViewModel {
    /**
     * Written with setValue on the main thread and postValue on the executor thread. Kind 1 is set
     * only when nothing is pending, 2 by startCapture, 3 while saving, 4 when a photo waits for
     * retry, and 5 after a save, with its album Uri.
     */
    public final MutableLiveData<PhotoResult> state = new MutableLiveData<>();
    /**
     * One thread, so save jobs run one at a time in the order they were queued.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Private photo waiting for export, or null when none waits; saveToAlbum and saveOriginal both
     * need it non-null. These fields are volatile because both the main thread and the executor
     * thread use them.
     */
    public volatile File photoFile;
    public volatile long timestamp;
    public volatile float aspect;
    public volatile byte[] pendingImage;
    public volatile Watermark watermark;
    public volatile boolean composite;
    public volatile boolean keepOriginal;
    public volatile boolean outputPng;
    public volatile int quality = 95;

    public HomePhotoModel(@NonNull Application application) {
        super(application);
        // Starts from the options stored in "home_photo"; saveNewPhoto replaces them from
        // DraftFiles before each new save.
        composite = prefs().getBoolean("composite", false);
        outputPng = prefs().getBoolean("output_png", false);
        quality = prefs().getInt("output_quality", 95);
        keepOriginal = prefs().getBoolean("keep_original", false);
        String name = prefs().getString("pending", null);
        // A stored name counts only if that file still exists in the files directory. The
        // timestamp falls back to the file's modification time and the aspect to 0.
        if (name != null) {
            File file = new File(application.getFilesDir(), name);
            if (file.isFile()) {
                photoFile = file;
                timestamp = prefs().getLong("time", file.lastModified());
                aspect = prefs().getFloat("aspect", 0f);
            }
        }
        // Kind 4 at start lets the screen offer a retry for a photo left by an earlier instance.
        state.setValue(new PhotoResult(photoFile == null ? 1 : 4,
                photoFile == null ? "点击快门拍照" : "有一张照片尚未保存，可重试", null));
    }

    public final boolean startCapture() {
        // Refuses a new shot while a save runs or a photo is still unsaved. Uses setValue, so call
        // it on the main thread.
        if (isBusy() || hasPending()) return false;
        state.setValue(new PhotoResult(2, "正在拍照…", null));
        return true;
    }

    public final boolean hasPending() {
        return photoFile != null || pendingImage != null;
    }

    public final boolean isBusy() {
        PhotoResult current = state.getValue();
        return current != null && (current.kind == 2 || current.kind == 3);
    }

    public final SharedPreferences prefs() {
        return getApplication().getSharedPreferences("home_photo", Context.MODE_PRIVATE);
    }

    public final void saveNewPhoto(byte[] image, long time, float ratio, Watermark watermarkConfig, boolean compositeMode) {
        outputPng = DraftFiles.readOutputPng(getApplication());
        quality = DraftFiles.readQuality(getApplication());
        // Keeping the original is always off in composite mode; saveToAlbum checks the same
        // condition again.
        keepOriginal = DraftFiles.settings(getApplication()).getBoolean("keep_original", false) && !compositeMode;
        startSave(image, time, ratio, watermarkConfig, compositeMode);
    }

    public final void retrySave() {
        if (isBusy()) return;
        // Held bytes win over the file. The field is cleared before the bytes are handed on, and
        // the other options are the ones the earlier attempt left in the fields.
        if (pendingImage != null) {
            byte[] saved = pendingImage;
            pendingImage = null;
            startSave(saved, timestamp, aspect, watermark, composite);
        } else if (photoFile != null) {
            // With only the private file left, the export runs again directly and PhotoSaveTask is
            // skipped.
            state.setValue(new PhotoResult(3, "正在保存…", null));
            executor.execute(this::saveToAlbum);
        }
    }

    /**
     * Copies photoFile byte for byte into an album row named "original-" plus the photo's name. It
     * runs on the executor thread inside saveToAlbum, and returns at once if a recorded row is
     * already marked saved, so a retry never stores the original twice.
     */
    public final void saveOriginal(ContentResolver resolver) throws IOException, JSONException {
        String stored = prefs().getString("original_uri", null);
        if (stored != null && prefs().getBoolean("original_saved", false)) return;
        // A recorded Uri without the saved flag is rewritten in place, and no second row is
        // inserted.
        Uri uri = stored == null ? null : Uri.parse(stored);
        if (uri == null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "original-" + photoFile.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
            // On API 29 and later the row starts hidden with IS_PENDING 1 and is published only
            // after its bytes are complete.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/OmniCamera");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("无法创建原图");
            // The Uri is committed before any bytes are written so a retry can find the row again.
            // If this record cannot be written, the row is deleted rather than left untracked.
            if (!prefs().edit().putString("original_uri", uri.toString()).commit()) {
                resolver.delete(uri, null, null);
                throw new IOException("无法记录原图保存状态");
            }
        }
        try (OutputStream output = resolver.openOutputStream(uri, "w");
             FileInputStream input = new FileInputStream(photoFile)) {
            if (output == null) throw new IOException("无法写入原图");
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            output.flush();
        }
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Any result other than exactly one updated row counts as failure.
            if (resolver.update(uri, values, null, null) != 1) throw new IOException("无法发布原图");
        }
        // The saved flag is set only after publishing, so an earlier failure leaves the row to be
        // rewritten next time.
        if (!prefs().edit().putBoolean("original_saved", true).commit()) {
            throw new IOException("无法完成原图保存记录");
        }
        DraftFiles.indexExport(getApplication(), uri, "", "");
    }

    /**
     * Records the options that retrySave reuses, marks the state as saving and queues the task.
     * Uses setValue, so call it on the main thread.
     */
    public final void startSave(byte[] image, long time, float ratio, Watermark watermarkConfig, boolean compositeMode) {
        composite = compositeMode;
        watermark = watermarkConfig;
        aspect = ratio;
        state.setValue(new PhotoResult(3, "正在保存…", null));
        executor.execute(new PhotoSaveTask(this, image, watermarkConfig, time, compositeMode));
    }

    /**
     * Runs on the executor thread, hence postValue. Any exception deletes the row in use, posts
     * kind 4 and keeps the private photo for retry. The export copy is removed in every case.
     */
    public final void saveToAlbum() {
        ContentResolver resolver = getApplication().getContentResolver();
        File cropped = new File(photoFile.getPath() + ".export");
        File config = new File(photoFile.getPath() + ".watermark");
        Uri uri = null;
        try {
            // Work on a copy so the private photo stays until the album entry is published.
            try (FileInputStream input = new FileInputStream(photoFile);
                 FileOutputStream output = new FileOutputStream(cropped)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            }
            Watermark savedWatermark = config.isFile() ? Watermark.readFromFile(config) : null;
            // Only the copy goes to cropImageFile, together with the watermark stored beside the
            // photo, if there is one.
            WatermarkImageUtils.cropImageFile(cropped, aspect, timestamp, savedWatermark, outputPng, quality, true);
            if (keepOriginal && !composite) saveOriginal(resolver);
            ContentValues values = new ContentValues();
            // Example: "IMG_1.jpg" becomes "IMG_1.png" when PNG output is on; every ".jpg" in the
            // name is replaced.
            String name = photoFile.getName().replace(".jpg", outputPng ? ".png" : ".jpg");
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, outputPng ? "image/png" : "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, timestamp);
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/OmniCamera");
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
            }
            // A row left by an interrupted attempt is reused. Its Uri is recorded before writing,
            // so a crash mid-write still leaves a pointer to it.
            String pendingStored = prefs().getString("pending_uri", null);
            uri = pendingStored == null
                    ? resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    : Uri.parse(pendingStored);
            if (uri == null) throw new IOException("No media row");
            prefs().edit().putString("pending_uri", uri.toString()).commit();
            try (OutputStream output = resolver.openOutputStream(uri, "w");
                 FileInputStream input = new FileInputStream(cropped)) {
                if (output == null) throw new IOException("No media output");
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                output.flush();
            }
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues publish = new ContentValues();
                publish.put(MediaStore.Images.Media.IS_PENDING, 0);
                if (resolver.update(uri, publish, null, null) != 1) throw new IOException("Publish failed");
            }
            // All pending keys, including the record of the original copy, are cleared together
            // once the entry is public; last_saved keeps the new Uri.
            prefs().edit().remove("pending").remove("time").remove("pending_uri").remove("aspect")
                    .remove("original_uri").remove("original_saved")
                    .putString("last_saved", uri.toString()).commit();
            DraftFiles.indexExport(getApplication(), uri, "", "");
            // A failed delete is only logged, since no preference names the file any more.
            if (!photoFile.delete()) Log.w("HomePhoto", "Private photo cleanup deferred");
            if (config.exists()) config.delete();
            watermark = null;
            photoFile = null;
            String suffix = "已保存到相册"
                    + (savedWatermark == null ? " · 不含水印" : " · 含水印")
                    + (keepOriginal ? " · 原图已另存" : "");
            state.postValue(new PhotoResult(5, composite ? "双摄合成已保存到相册" : suffix, uri));
        } catch (Exception error) {
            Log.w("HomePhoto", "Cannot save photo to album", error);
            // uri is non-null only once a row exists, so the cleanup touches only the row this
            // attempt inserted or reused.
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                    prefs().edit().remove("pending_uri").commit();
                } catch (Exception cleanupError) {
                    Log.w("HomePhoto", "Cannot clean incomplete media", cleanupError);
                }
            }
            state.postValue(new PhotoResult(4, "保存失败，照片已保留。点击重试保存", null));
        } finally {
            if (cropped.exists()) cropped.delete();
        }
    }

    @Override
    public final void onCleared() {
        // Queued saves still finish, but no new ones are accepted.
        executor.shutdown();
    }

}
