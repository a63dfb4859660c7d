package com.dorrato.dgncamera.home;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GIF maker state that outlives the activity: one worker thread runs every draft task in order,
 * and the results reach the screen through LiveData on the main thread.
 */
public final class GifMakerModel extends AndroidViewModel {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MutableLiveData<GifMakerState> stateLiveData = new MutableLiveData<>();
    // The rendered preview GIF with the config JSON it was built from.
    public final MutableLiveData<FileEntry> status = new MutableLiveData<>();
    public final MutableLiveData<MediaItemRecord> resultLiveData = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<String[]>> itemsLiveData = new MutableLiveData<>();
    // Set when the screen should close, after a save or a discard.
    public final MutableLiveData<Boolean> timedOut = new MutableLiveData<>();
    // The screen observes the same LiveData under these names.
    public final MutableLiveData<GifMakerState> entry = stateLiveData;
    public final MutableLiveData<Boolean> history = timedOut;
    public final MutableLiveData<MediaItemRecord> exported = resultLiveData;
    public final MutableLiveData<ArrayList<String[]>> previewReady = itemsLiveData;
    public WorkDraft session;
    public boolean loaded;
    public volatile boolean busy;
    public volatile boolean released;
    public volatile boolean closed;

    public GifMakerModel(Application application) {
        super(application);
    }

    /** Marks the model busy, then runs the task on the worker; DispatchRunnable posts the outcome. */
    public final void runTask(ThrowingTask task, String message) {
        busy = true;
        postStatus("");
        executor.execute(new DispatchRunnable(5, this, message, task));
    }

    public final void runAction(ThrowingTask task, String message) {
        runTask(task, message);
    }

    /** Builds the snapshot on the calling thread and publishes it on the main thread. */
    public final void postStatus(String message) {
        GifConfig edit = null;
        String draft = "";
        boolean modified = false;
        if (session != null && session.state != null) {
            edit = ((GifConfig) session.state).copy();
            draft = ((File) session.dir).getName();
            modified = !edit.toJsonString().equals(session.saved);
        }
        mainHandler.post(new AlbumCollageResultAction(13, this, new GifMakerState(busy, message, edit, draft, modified)));
    }

    @Override
    public final void onCleared() {
        released = true;
        closed = true;
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdown();
        super.onCleared();
    }
}
