package com.dorrato.dgncamera.home;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Batch watermark state that outlives the activity: one background thread, the busy and stop
 * flags, the open task and the preview copy, and the LiveData the screen observes.
 */
public final class BatchWatermarkModel extends AndroidViewModel {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Imported logo: {id, message}; an empty id means failure. */
    public final MutableLiveData<String[]> logoResult = new MutableLiveData<>();
    public final MutableLiveData<LoadedBitmap> previewResult = new MutableLiveData<>();
    /** DraftInfo(task id, task JSON, running, message). */
    public final MutableLiveData<DraftInfo> taskState = new MutableLiveData<>();
    /** History rows {task id, summary}. */
    public final MutableLiveData<java.util.ArrayList<String[]>> stateChanged = new MutableLiveData<>();
    public final AtomicInteger previewGeneration = new AtomicInteger();
    public volatile boolean busy;
    public volatile boolean stopRequested;
    public volatile boolean cleared;
    public volatile BatchTask task;
    public File previewSource;
    public String previewUri = "";
    public Bitmap previewBitmap;

    public BatchWatermarkModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Publishes the task snapshot with the busy flag and a message (empty on success) to the main
     * thread.
     */
    public final void postStatus(String message) {
        JSONObject json = null;
        String id = "";
        try {
            if (task != null) {
                json = task.toJson();
                id = task.taskDir.getName();
            }
        } catch (JSONException error) {
            message = "任务记录无法读取";
        }
        handler.post(new AlbumCollageResultAction(7, this, new DraftInfo(id, json, busy, message)));
    }

    @Override
    public final void onCleared() {
        // Stale previews and a running batch see the flag; the preview copy is removed on the
        // worker thread before it shuts down.
        cleared = true;
        previewGeneration.incrementAndGet();
        executor.execute(new BatchWatermarkWorker(this, 3));
        executor.shutdown();
        super.onCleared();
    }
}
