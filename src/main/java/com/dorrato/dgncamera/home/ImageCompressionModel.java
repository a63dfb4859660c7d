/*
 * Supports image compression by copying the chosen source into the cache, summing the sizes of
 * selected images and handing results from the worker thread to the main thread. Jobs run one at a
 * time on a single-thread executor. postResult packs the current task's JSON, the busy flag and a
 * message into a ParsedTemplate and posts it through mainHandler. onCleared sets both stop flags
 * and bumps generation, then queues one final task before shutting the executor down.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageCompressionModel extends AndroidViewModel {
    public final MutableLiveData<BitmapPair> previewResult = new MutableLiveData<>();
    public final MutableLiveData<ParsedTemplate> taskResult = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<String[]>> messageResult = new MutableLiveData<>();
    public final MutableLiveData<String> status = new MutableLiveData<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicInteger generation = new AtomicInteger();
    public volatile boolean released;
    public volatile boolean stopRequested;
    /** Set by the screen before it queues a job and cleared by that job when it ends. */
    public volatile boolean busy;
    /** The preview pair on screen; its bitmaps are recycled when replaced or cleared. */
    public BitmapPair currentPair;
    public File sourceFile;
    public String sourceUri = "";
    public CompressionSettings settings;
    public BatchTask task;

    public ImageCompressionModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Returns at once if this URI is already copied; otherwise the old temp file is deleted and
     * the content is streamed into a new one. sourceUri stays empty until both the copy and
     * readImageBounds succeed, so a failed copy is never taken for a ready source.
     */
    public final void prepareSource(String sourceUriValue) throws IOException {
        if (sourceFile != null && sourceUriValue.equals(sourceUri)) return;
        if (sourceFile != null) sourceFile.delete();
        sourceFile = File.createTempFile("compress-source-", ".tmp", getApplication().getCacheDir());
        sourceUri = "";
        ContentResolver resolver = getApplication().getContentResolver();
        try (InputStream input = resolver.openInputStream(Uri.parse(sourceUriValue));
             FileOutputStream output = new FileOutputStream(sourceFile)) {
            if (input == null) throw new IOException("照片无法读取");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Fails when less than 1 MiB would remain after this chunk. A full 65536-byte
                // chunk needs at least 1,114,112 free bytes.
                if (sourceFile.getUsableSpace() < read + (1L << 20)) throw new IOException("存储空间不足");
                output.write(buffer, 0, read);
            }
        }
        BitmapUtils.readImageBounds(sourceFile);
        sourceUri = sourceUriValue;
    }

    public final void postResult(String message) {
        JSONObject object = null;
        String taskName = "";
        try {
            if (task != null) {
                object = task.toJson();
                taskName = task.taskDir.getName();
            }
        } catch (JSONException error) {
            // The result is still posted, with a null object and this message replacing the
            // caller's.
            message = "任务记录无法读取";
        }
        final ParsedTemplate finished = new ParsedTemplate(
                taskName, object, busy, message);
        // Posting through mainHandler lets workers call this method from the executor thread.
        mainHandler.post(new AlbumCollageResultAction(20, this, finished));
    }

    /**
     * Returns the total in bytes, or -1 if any size is unknown or the sum would overflow. The
     * source URI uses sourceSize without a query, and other URIs read the MediaStore SIZE column.
     * Example: sizes 100 and 250 give 350, while a query that fails or finds no row gives -1.
     */
    public final long totalSize(ArrayList<String> uris, String sourceUriValue, long sourceSize) {
        long total = 0;
        for (String uri : uris) {
            long size = uri.equals(sourceUriValue) ? sourceSize : -1;
            if (size == -1 && !uri.equals(sourceUriValue)) {
                try (Cursor cursor = getApplication().getContentResolver().query(
                        Uri.parse(uri), new String[]{MediaStore.MediaColumns.SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                        size = cursor.getLong(0);
                    }
                } catch (Exception error) {
                    // The size stays as read so far; -1 marks it unknown.
                }
            }
            // Checking Long.MAX_VALUE - total < size stops the addition before it can wrap to a
            // negative value.
            if (size < 0 || Long.MAX_VALUE - total < size) return -1;
            total += size;
        }
        return total;
    }

    @Override
    public final void onCleared() {
        released = true;
        stopRequested = true;
        generation.incrementAndGet();
        // The final task is queued before shutdown, so it still runs after the jobs already
        // waiting.
        executor.execute(new ImageCompressionTask2(this, 0));
        executor.shutdown();
        super.onCleared();
    }

}
