package com.dorrato.dgncamera.home;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

/**
 * ViewModel of the album collage editor. The session (files/album-collage/<draft>) is touched only
 * on the single worker; results reach the screen through the main handler.
 */
public final class AlbumCollageModel extends AndroidViewModel {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MutableLiveData<AlbumEvent> events = new MutableLiveData<>();
    public final MutableLiveData<AlbumCollageResult> previews = new MutableLiveData<>();
    public final MutableLiveData<StoredImage> exported = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<String[]>> history = new MutableLiveData<>();
    /** "saved" or "discarded" once the screen may close. */
    public final MutableLiveData<String> closed = new MutableLiveData<>();
    public final AtomicInteger renderGeneration = new AtomicInteger();
    public volatile boolean released;
    /** Set on the main thread by perform() and cleared on the worker when that job ends. */
    public volatile boolean busy;
    public boolean loaded;
    public WorkDraft session;
    public AlbumCollageResult currentResult;

    public AlbumCollageModel(@NonNull Application application) {
        super(application);
    }

    /** One job at a time; message is the status posted when the job succeeds. */
    public void perform(JsonIoAction job, String message) {
        if (busy) return;
        busy = true;
        AlbumEvent last = events.getValue();
        events.setValue(new AlbumEvent(true, "", last == null ? null : last.snapshot, last == null ? "" : last.draft, last != null && last.dirty));
        executor.execute(new DispatchRunnable(2, this, message, job));
    }

    /** Worker thread: posts the current state with message. */
    public void postStatus(String message) {
        WorkDraft current = session;
        CollageConfig snapshot = current == null ? null : ((CollageConfig) current.state).copy();
        AlbumEvent event = new AlbumEvent(busy, message, snapshot, current == null ? "" : ((File) current.dir).getName(),
                snapshot != null && !snapshot.toJsonString().equals(current.saved));
        mainHandler.post(new AlbumCollageResultAction(5, this, event));
    }

    /** Opens draftId, or a new collage of uris, then restores its checkpoint. */
    public void load(String draftId, ArrayList<String> uris) throws IOException, JSONException {
        new DraftWorker(0, draftId, this, uris).run();
        new AlbumCollageTask(this, 0).run();
    }

    public void restore(String draftId) throws IOException, JSONException {
        new BackgroundTaskRunner(this, draftId, 0).run();
        new AlbumCollageTask(this, 0).run();
    }

    public void apply(CollageConfig config) throws IOException, JSONException {
        new BackgroundTaskRunner(this, config, 1).run();
    }

    public void addUris(ArrayList<String> uris) throws IOException, JSONException {
        new BackgroundTaskRunner(this, uris, 2).run();
    }

    public void replace(int position, Uri uri) throws IOException, JSONException {
        new ImportTask(this, position, uri, 0).run();
    }

    /** Only a save on leaving (exit) reports "saved", which closes the screen. */
    public void saveDraft(boolean exit) throws IOException, JSONException {
        new ModelNotifyTask(this, exit, 0).run();
    }

    public void discardCurrent() {
        new AlbumCollageTask2(this, 3).run();
    }

    public void export() throws IOException, JSONException {
        new AlbumCollageTask(this, 1).run();
    }

    public void reimport() {
        new AlbumCollageTask2(this, 1).run();
    }

    public void loadHistory() {
        new AlbumCollageTask2(this, 4).run();
    }

    /** Worker thread: renders the preview and the selected photo for request generation. */
    public void render(int generation, String selectedId) {
        new androidx.profileinstaller.DeferredAction(this, generation, selectedId, 2).run();
    }

    @Override
    protected void onCleared() {
        released = true;
        renderGeneration.incrementAndGet();
        new AlbumCollageTask2(this, 5).run();
        executor.shutdown();
        super.onCleared();
    }
}
