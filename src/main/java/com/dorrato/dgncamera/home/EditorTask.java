/*
 * Reports editor failures and performs the background load of an image draft, selected by mode.
 * Modes 0 to 5 post the failure text to the model unless it is released, most with a prefix and
 * each with a category; all of them except mode 1 clear exiting, and mode 3 also clears saving.
 * Any other mode opens or creates a DraftStore, rebuilds the EditHistory, decodes the source
 * bitmap and posts an EditorLoadTask in mode 0 to the main handler. If that fails, it posts an
 * EditorTask in mode 3, so one of the two always reaches the UI thread.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import app.editor.draft.DraftStore;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

public final class EditorTask implements Runnable {
    public final int mode; public final ImageEditorModel model; public final String text;

    public EditorTask(ImageEditorModel model, String draft, int flag) {mode = flag; this.model = model; text = draft;}
    @Override public void run() {
        switch (mode) {
            case 0:
                if (!model.released) {
                    model.exiting = false;
                    model.postMessage("草稿保存失败：" + text, "error");
                }
                return;

            case 1: if (!model.released)
                    model.postMessage("自动恢复记录写入失败：" + text, "error");

                return;

            case 2: if (!model.released) {
                    model.exiting = false;
                    model.postMessage("导出失败：" + text, "export_failed");
                }
                return;

            case 3: if (!model.released) {
                    model.exiting = false;
                    model.saving = false;
                    // The load-failure text is posted without a prefix because errorMessage has
                    // already formatted it.
                    model.postMessage(text, "load_failed");
                }
                return;

            case 4:  if (!model.released) {
                        model.exiting = false;
                        model.postMessage("放弃修改失败：" + text, "error");
               }
               return;

            case 5: if (!model.released) {
                    model.exiting = false;
                    model.postMessage("背景导入失败：" + text, "error");
                }
                return;
            // Here text is an existing draft id, or null to create a new draft under a random
            // UUID.
            default:
                ImageEditorModel m = model;
                String id = text;
                Handler ui = m.mainHandler;
                try {
                    DraftStore d = new DraftStore(
                        m.getApplication(), id == null ? UUID.randomUUID().toString() : id
                        );

                    File source = (File) d.third, store = (File) d.second;
                    EditHistory history = new EditHistory();

                    // A new draft copies its source from m.sourceUri; an existing draft instead
                    // restores history and sourceUri from its work file.
                    if (id == null)
                        d.saveSource(Uri.parse(m.sourceUri));

                    else {
                        JSONObject json = DraftStore.readJson(d.workFile());

                        // Only version 1 work files are accepted, and a missing version reads as
                        // 0. Any other version throws, which turns into a mode 3 load_failed
                        // message.
                        if (json.optInt("version") != 1) throw new IOException("草稿版本不支持");
                        history = EditHistory.fromJson(json.getJSONObject("history"));
                        m.sourceUri = json.optString("sourceUri");
                    }
                    // A pending export comes from recoverPending, or else from export.json in the
                    // store directory if that file exists.
                    StoredImage pending = d.recoverPending();

                    if (pending == null && new File(store, "export.json").isFile())
                        pending = new StoredImage(DraftStore.readJson(new File(store, "export.json")));

                    // If the pending export's key starts with the current state's JSON plus a
                    // slash, that export matches the current edits, so the history is marked saved
                    // at this state. For example, state string S and key "S/out" mark it saved,
                    // while a key built from an earlier state leaves saved untouched.
                    if (pending != null && pending.key.startsWith(history.current().toJsonString() + "/"))
                        history.saved = history.current().toJsonString();

                    int[] dimension = BitmapUtils.getOrientedSize(source);
                    Bitmap bitmap = BitmapUtils.loadOrientedBitmap(source, true);

                    // The new draft's work file is written only after the size read and the decode
                    // succeed, since any throw above skips this line.
                    if (id == null)
                        DraftStore.writeJson(d.workFile(), ImageEditorModel.toJson(history, m.sourceUri));

                    ui.post(new EditorLoadTask(m, bitmap, d, history, dimension, pending, 0));
                } catch (Exception|OutOfMemoryError e) {
                   String report = ImageEditorModel.errorMessage(e);
                   ui.post(new EditorTask(m, report, 3));
                }
        }
    }
}
