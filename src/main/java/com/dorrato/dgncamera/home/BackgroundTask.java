/*
 * Runs one of five unrelated jobs, picked by kind, on whatever thread executes it. The
 * constructors only store target, payload, callback and flag, and run() casts them to the types
 * that kind expects. Kind 0 reads and checks a photo, then posts a kind 1 task to the model's main
 * handler. That kind 1 task marks the model busy and hands the bytes to its executor. Kind 2
 * applies edited text to an annotation layer, kind 3 writes editor JSON to two draft files and
 * posts the outcome, and every other kind closes a welcome interstitial at most once.
 */
package com.dorrato.dgncamera.home;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.dorrato.dgncamera.activity.WelcomeActivity;

import welvevan.InterstitialLoader;
import welvevan.WelcomeInterstitialListener;
import welvevan.AlbumSnapshot;
import ad.task.DispatchRunnable;
import ad.task.PlaybackRunnable;
import app.editor.draft.DraftStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {

    /**
     * Generic constructor; any kind can be built with it, but the argument types must match what
     * run() casts for that kind or a ClassCastException follows.
     */
    public BackgroundTask(Object target, Object payload, Object callback, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.callback = callback;
        this.flag = flag;
    }

    /**
     * Same as the first constructor with flag and callback swapped in the parameter list; nothing
     * else differs.
     */
    public BackgroundTask(Object target, Object payload, boolean flag, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
        this.callback = callback;
    }

    /**
     * Typed constructor fixed to kind 1, used by kind 0 to forward the validated photo bytes.
     */
    public BackgroundTask(HomeDualModel homeDualModel, boolean flag, byte[] photoBytes, DualResultRunnable dualResultRunnable) {
        this.kind = 1;
        this.target = homeDualModel;
        this.flag = flag;
        this.payload = photoBytes;
        this.callback = dualResultRunnable;
    }

    /**
     * Selects the branch in run(); 0 to 3 have their own cases and any other value, negative
     * included, takes the default branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final boolean flag;

    public final Object callback;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HomeDualModel homeDualModel = (HomeDualModel) this.target;
                Object photoUri = this.payload;
                boolean flag = this.flag;
                Object callback = this.callback;
                Handler handler = homeDualModel.mainHandler;
                try {
                    // openInputStream can return null for the Uri, which the next check turns into
                    // an IOException so it reaches the same error path as a failed read.
                    InputStream open = homeDualModel.getApplication().getContentResolver().openInputStream((Uri) photoUri);
                    try {
                        if (open == null) {
                            throw new IOException("Missing photo");
                        }
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Reads in 64 KiB chunks into an in-memory buffer.
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = open.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            // The size cap is checked before each write, so the buffer never
                            // exceeds 33554432 bytes (32 MiB); with exactly 32 MiB already stored,
                            // a further read of even one byte fails.
                            if (byteArrayOutputStream.size() + read > 33554432) {
                                throw new IOException("Photo too large");
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding only the bounds reads the image header without allocating
                        // pixels; non-positive dimensions mean the bytes are not a decodable
                        // image.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
                        if (options.outWidth <= 0 || options.outHeight <= 0) {
                            throw new IOException("Invalid photo");
                        }
                        // Only a fully read, decodable photo is forwarded, posted to the model's
                        // main handler as a kind 1 task carrying the same flag and callback.
                        handler.post(new BackgroundTask(homeDualModel, flag, byteArray, (DualResultRunnable) callback));
                    } catch (Throwable error) {
                        if (open != null) {
                            try {
                                open.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        }
                        throw error;
                    }
                    // On success the stream is closed here; an IOException from close still
                    // reaches the outer catch and reports an error even though the kind 1 task was
                    // already posted.
                    open.close();
                } catch (Exception | OutOfMemoryError unused) {
                    handler.post(new DualErrorRunnable(homeDualModel, 1));
                }
                return;
            case 1:
                HomeDualModel dualModel = (HomeDualModel) this.target;
                boolean saveFlag = this.flag;
                byte[] photoBytes = (byte[]) this.payload;
                DualResultRunnable dualResultRunnable = (DualResultRunnable) this.callback;
                // getClass() dereferences dualModel, so a null model fails here before busy is
                // set.
                dualModel.getClass();
                // The timestamp is taken when this task runs on the handler thread and is passed
                // to the save task.
                long currentTimeMillis = System.currentTimeMillis();
                Runnable cancelRunnable = () -> {
                };
                // busy is set before the save is queued, so it is already true when the executor
                // starts the DualSaveTask.
                dualModel.busy = true;
                dualModel.executor.execute(new DualSaveTask(dualModel, saveFlag, photoBytes, currentTimeMillis, dualResultRunnable, cancelRunnable));
                return;
            case 2:
                EditorToolPanel editorToolPanel = (EditorToolPanel) this.target;
                AppCompatEditText editText = (AppCompatEditText) this.payload;
                AnnotationLayer editorLayer = (AnnotationLayer) this.callback;
                boolean append = this.flag;

                String text = editText.getText().toString();
                // Whitespace-only text is rejected with a toast and leaves the layer and document
                // untouched.
                if (text.trim().isEmpty()) {
                    Toast.makeText(editorToolPanel.activity, "文字不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The text is stored on the layer before updateDocument so the consumer inserts or
                // replaces the already-updated layer; append chooses between adding it and
                // replacing the layer with the same id.
                editorLayer.text = text;
                editorToolPanel.updateDocument(new DraftUpdateConsumer(append, editorLayer));
                editorToolPanel.preview.selectItem(editorLayer.id);
                return;
            case 3:
                ImageEditorModel imageEditorModel = (ImageEditorModel) this.target;
                JSONObject json = (JSONObject) this.payload;
                EditHistory editHistory = (EditHistory) this.callback;
                boolean checkpointFlag = this.flag;
                Handler mainHandler = imageEditorModel.mainHandler;
                try {
                    DraftStore draftStore = imageEditorModel.source;
                    draftStore.getClass();
                    // The checkpoint file in the draft directory is written before the work file;
                    // if the first write throws, the work file is never touched, and if the second
                    // throws, the checkpoint already holds the new JSON.
                    DraftStore.writeJson(new File((File) draftStore.second, "checkpoint.json"), json);
                    DraftStore.writeJson(imageEditorModel.source.workFile(), json);
                    // Success and failure are both posted to the main handler, so follow-up UI
                    // work runs there rather than on this thread.
                    mainHandler.post(new DraftSaveRunnable(imageEditorModel, editHistory, checkpointFlag));
                    return;
                } catch (Exception e) {
                    String errorMessage = ImageEditorModel.errorMessage(e);
                    mainHandler.post(new EditorTask(imageEditorModel, errorMessage, 0));
                    return;
                }
            default:
                WorkDraft workDraft = (WorkDraft) this.target;
                AlbumSnapshot session = (AlbumSnapshot) this.payload;
                boolean loadNext = this.flag;
                InterstitialLoader loader = (InterstitialLoader) this.callback;
                WelcomeInterstitialListener listener = (WelcomeInterstitialListener) ((DispatchRunnable) workDraft.saved).listener;

                // compareAndSet on the AtomicBoolean makes the close steps run at most once per
                // WorkDraft. Because of short-circuiting, the flag is only claimed when the
                // listener's activity flag is false and the activity is alive, so a skipped run
                // leaves it free for a later one.
                if (!listener.activity && !listener.welcomeActivity.isDestroyed()
                        && ((AtomicBoolean) workDraft.dir).compareAndSet(false, true)) {
                    Log.i("jdoe", "welcome interstitial close");
                    // The active-interstitial count is decremented only when the other
                    // AtomicBoolean is set and the count is positive, so it never goes below zero.
                    if (((AtomicBoolean) workDraft.context).get() && WelcomeActivity.getActiveWelcomeInterstitials(listener.welcomeActivity) > 0) {
                        WelcomeActivity activity = listener.welcomeActivity;
                        WelcomeActivity.setActiveWelcomeInterstitials(activity, WelcomeActivity.getActiveWelcomeInterstitials(activity) - 1);
                    }
                    // Playback step 7 is dispatched to the session owner's main thread before the
                    // optional reload of the next interstitial.
                    WelcomeActivity.runOnMainForActivity(session.owner, new PlaybackRunnable(session, 7));
                    if (loadNext) {
                        loader.load(session);
                    }
                }
                return;
        }
    }
}
