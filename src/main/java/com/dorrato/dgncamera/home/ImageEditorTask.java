/*
 * Renders editor output off the main thread in one of two modes, chosen by which constructor is
 * used. Mode 1 renders a preview from the model's bitmap and posts it, or an error, to the main
 * handler. Mode 0 renders the full-size image from the source file, exports it, and rewrites the
 * draft as saved. Every result is posted with the token so it can be matched to its request.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

import androidx.profileinstaller.DeferredAction;
import app.editor.draft.DraftStore;

public final class ImageEditorTask implements Runnable {
    public final int mode; public final ImageEditorModel model; public final EditState state;
    public final boolean preserveAlpha; public final int token;

    /**
     * Builds an export task (mode 0).
     */
    public ImageEditorTask(ImageEditorModel model, EditState state, boolean preserveAlpha, int token) {
        mode = 0; this.model = model; this.state = state; this.preserveAlpha = preserveAlpha; this.token = token;
    }
    /**
     * Takes the same fields in another order and builds a preview task (mode 1).
     */
    public ImageEditorTask(ImageEditorModel model, int token, EditState state, boolean preserveAlpha) {
        mode = 1; this.model = model; this.token = token; this.state = state; this.preserveAlpha = preserveAlpha;
    }
    @Override public void run() {
        if (mode != 0) {
            // Skipped once the model is cleared or a newer preview has been requested
            if (!model.released && token == model.revision) {
                try {
                    Bitmap preview = BitmapUtils.renderWatermark(model.getApplication(), model.bitmap, state, !preserveAlpha, (File) model.source.second, true);
                    model.mainHandler.post(new ImageLoadTask(model, token, preview, state, preserveAlpha));
                } catch (Exception | OutOfMemoryError error) {
                    String message = ImageEditorModel.errorMessage(error);
                    model.mainHandler.post(new DeferredAction(model, token, message, 8));
                }
            }
            return;
        }
        Bitmap original = null; Bitmap output = null;
        try {
            // Export decodes the source file again rather than reusing the preview bitmap.
            original = BitmapUtils.loadOrientedBitmap((File) model.source.third, false);
            output = BitmapUtils.renderWatermark(model.getApplication(), original, state, true, (File) model.source.second, false);
            // Without alpha, transparent areas are painted white behind the image, because
            // DST_OVER draws only under existing pixels.
            if (!preserveAlpha && output.hasAlpha()) new Canvas(output).drawColor(Color.WHITE, PorterDuff.Mode.DST_OVER);
            StoredImage stored = model.source.exportBitmap(output, state, preserveAlpha, token);
            String message = "已另存到相册，原图保留";
            EditHistory history = null;
            try {
                // The history is copied through JSON, so marking the copy saved leaves
                // model.history untouched until the result runs.
                history = EditHistory.fromJson(model.history.toJson());
                history.saved = history.current().toJsonString();
                JSONObject draft = ImageEditorModel.toJson(history, model.sourceUri);
                DraftStore.writeJson(new File((File) model.source.second, "checkpoint.json"), draft);
                DraftStore.writeJson(model.source.workFile(), draft);
            } catch (Exception draftError) {
                Log.w("ImageEditor", "Output saved but draft checkpoint failed", draftError);
                message = "作品已保存到相册，但草稿同步失败；当前编辑内容保留，请重试保存草稿。";
                // A null history tells the result action that the draft was not synced, while the
                // album copy stands.
                history = null;
            }
            model.mainHandler.post(new MultiTaskRunnable(model, history, stored, message, 4));
        } catch (Exception | OutOfMemoryError error) {
            String message = ImageEditorModel.errorMessage(error);
            model.mainHandler.post(new EditorTask(model, message, 2));
        } finally { if (output != null) output.recycle(); if (original != null) original.recycle(); }
    }
}
