/*
 * Keeps the photo editor's state on the main thread and sends rendering, history persistence,
 * draft saving and exit work to one single-thread executor, so those jobs run in the order they
 * are queued. An edit is pushed into the history, a fresh EditorState is published, the history is
 * queued for persistence and then a preview render of the current state is queued. Each render
 * carries a revision number, and clearing the model bumps that number and marks the model
 * released. The exiting flag stops further edits, saves and exit requests while a save or exit is
 * pending.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import app.editor.draft.DraftStore;

import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

// 以单一线程顺序处理编辑渲染与草稿写入。
public final class ImageEditorModel extends AndroidViewModel {

    public DraftStore source;
    public Bitmap bitmap;
    public int targetSize;
    public int previewSize;
    public boolean saving;
    public boolean exiting;
    public boolean autoSave;
    public volatile boolean released;
    // 每次渲染请求递增，用于丢弃过期的渲染结果
    public volatile int revision;
    public long messageSerial;
    public StoredImage renderTask;
    public final MutableLiveData<EditorState> stateLiveData = new MutableLiveData<>();
    public final MutableLiveData exitLiveData = new MutableLiveData<>();
    public final MutableLiveData toastLiveData = new MutableLiveData<>();
    /**
     * These aliases are the same objects, so a value posted to toastLiveData also reaches
     * observers of bitmapsLiveData and thumbnails.
     */
    public final MutableLiveData bitmapsLiveData = toastLiveData;
    // The screen observes the same LiveData under these names.
    public final MutableLiveData<EditorState> state = stateLiveData;
    public final MutableLiveData result = exitLiveData;
    public final MutableLiveData thumbnails = bitmapsLiveData;
    // Exports started on this model.
    public int exportCount;
    /**
     * One thread means a persistence job queued by applyOperation always runs before the render
     * queued right after it.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public EditHistory history = new EditHistory();
    public String message = "";
    public String messageKind = "";
    public String sourceUri = "";

    public ImageEditorModel(Application application) {
        super(application);
    }

    /**
     * The serial changes on every call, so posting the same text and kind twice (serial 1, then 2)
     * still gives two distinct states.
     */
    public final void postMessage(String value, String kind) {
        message = value;
        messageKind = kind;
        messageSerial++;
        publishState();
    }

    /**
     * LiveData.setValue must run on the main thread, so every caller of this method must run there
     * too.
     */
    public final void publishState() {
        EditorState state = new EditorState(this);
        stateLiveData.setValue(state);
    }

    public final void renderPreview(EditState state) {
        // Pre-increment: if revision is 4, this request carries 5, and any later request carries 6
        // or more.
        int requestRevision = ++revision;
        // The copy and the captured autoSave flag fix the request at this moment, so later changes
        // to the caller's state do not reach the queued task.
        EditState snapshot = state.copy();
        boolean autoExportAfterRender = autoSave;
        worker.execute(new ImageEditorTask(this, requestRevision, snapshot, autoExportAfterRender));
    }

    public final void applyOperation(EditState next) {
        // Edits are ignored while a save or exit is pending, or before a bitmap is loaded.
        if (exiting || bitmap == null) return;
        try {
            history.pushState(next);
            publishState();
            persistHistory();
            renderPreview(history.current());
        } catch (RuntimeException problem) {
            postMessage(problem.getMessage() == null ? "编辑参数无效" : problem.getMessage(), "error");
            renderPreview(history.current());
        }
    }

    public final void persistHistory() {
        try {
            JSONObject snapshot = toJson(history, sourceUri);
            worker.execute(new AlbumCollageResultAction(25, this, snapshot));
        } catch (JSONException problem) {
            postMessage("编辑参数保存失败", "error");
        }
    }

    public final void saveDraft(boolean saveAndExit) {
        if (exiting || source == null || bitmap == null) return;
        exiting = true;
        publishState();
        try {
            // A JSON round trip gives a separate history, so the saved marker is set on the copy
            // and not on the live history.
            EditHistory snapshot = EditHistory.fromJson(history.toJson());
            snapshot.saved = snapshot.current().toJsonString();
            JSONObject encoded = toJson(snapshot, sourceUri);
            worker.execute(new BackgroundTask(this, encoded, snapshot, saveAndExit, 3));
        } catch (JSONException problem) {
            exiting = false;
            postMessage("草稿参数保存失败", "error");
        }
    }

    public final void requestExit() {
        if (exiting) return;
        if (source == null) {
            // With no source there is nothing to save, so an empty "exit" message is posted and
            // exiting stays false.
            postMessage("", "exit");
            return;
        }
        exiting = true;
        publishState();
        worker.execute(new ImageEditorTask2(this, 3));
    }

    public static JSONObject toJson(EditHistory history, String sourceUri) throws JSONException {
        return new JSONObject()
            .put("version", 1)
            .put("sourceUri", sourceUri)
            .put("history", history.toJson());
    }

    public static String errorMessage(Throwable problem) {
        Log.w("ImageEditor", "Image operation failed", problem);
        Throwable cursor = problem;
        // The whole cause chain is searched, so an IOException caused by an ErrnoException with
        // ENOSPC still yields the storage message. The later checks look only at the top-level
        // throwable.
        while (cursor != null) {
            if (cursor instanceof ErrnoException) {
                ErrnoException errnoException = (ErrnoException) cursor;
                if (errnoException.errno == OsConstants.ENOSPC) {
                    return "存储空间不足。编辑内容与已保存图片保留，请释放空间后重试";
                }
            }
            cursor = cursor.getCause();
        }
        if (problem instanceof OutOfMemoryError) return "内存不足，编辑内容已保留，请稍后重试";
        if (problem instanceof SecurityException || problem instanceof FileNotFoundException) {
            return "照片无法访问，请检查照片授权或存储空间。编辑参数已保留";
        }
        return problem.getMessage() == null ? "处理失败，编辑内容已保留，可重试" : problem.getMessage();
    }

    @Override
    public final void onCleared() {
        // Bumping revision after setting released lets any result that compares revisions see that
        // its request is stale.
        released = true;
        revision++;
        // A null token removes every pending callback and message on the handler.
        mainHandler.removeCallbacksAndMessages(null);
        // shutdown refuses new tasks but still runs tasks that were already queued.
        worker.shutdown();
    }

    // The screen and its slider call these under their own names.
    public final void postState() { publishState(); }
    public final void preview(EditState edit) { renderPreview(edit); }
    public final void updatePreview(EditState edit) { renderPreview(edit); }
    public final void commit(EditState next) { applyOperation(next); }
    public final void syncHistory() { persistHistory(); }
}
