/*
 * Runs one of three background steps on an AlbumCollageModel's WorkDraft session, chosen by mode.
 * Mode 0 restores a checkpoint into the session or, when there is none, tidies leftover export and
 * collage directories, then posts a status. Mode 1 renders and exports the collage into a
 * directory named by a SHA-256 of its settings, checkpoints the draft and posts the result to the
 * main thread. Any other mode validates the session's items. Failures surface from run as
 * IOException or JSONException.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.graphics.Bitmap;

import app.editor.draft.DraftStore;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlbumCollageTask implements JsonIoAction {
    public final int mode;
    public final AlbumCollageModel model;

    public AlbumCollageTask(AlbumCollageModel albumCollageModel, int mode) {
        this.mode = mode;
        this.model = albumCollageModel;
    }

    @Override
    public final void run() throws IOException, JSONException {
        Bitmap preview;
        CollageConfig fromJson;
        final AlbumCollageModel albumCollageModel = this.model;
        WorkDraft session = albumCollageModel.session;
        switch (this.mode) {
            case 0:
                Context context = (Context) session.context;
                File dir = (File) session.dir;
                File checkpoint = new File(dir, "checkpoint.json");
                if (checkpoint.isFile()) {
                    JSONObject json = DraftStore.readJson(checkpoint);
                    // The checkpoint's "state" object is parsed before work.json is written, so a
                    // malformed checkpoint throws JSONException without overwriting the working
                    // draft.
                    fromJson = CollageConfig.fromJson(json.getJSONObject("state"));
                    DraftStore.writeJson(new File(dir, "work.json"), json);
                    session.state = fromJson;
                    session.saved = json.optString("saved");
                } else {
                    // Without a checkpoint, unfinished exports are recovered, then the other
                    // collage directories that were never saved (no work.json) are removed. The name pattern matches the
                    // "output-" plus 64 hex digits that mode 1 creates.
                    File[] files = dir.listFiles();
                    // listFiles returns null when dir is not a directory or cannot be read, and
                    // then no recovery is attempted.
                    if (files != null) {
                        for (File child : files) {
                            if (child.isDirectory() && child.getName().matches("output-[a-f0-9]{64}")) {
                                new DraftStore(context, child).recoverPending();
                            }
                        }
                    }
                    DraftFiles.removeOthers(WorkDraft.collageDir(context), dir.getName());
                }
                // Posted on both branches, once the restore or the cleanup has finished without
                // throwing.
                albumCollageModel.postStatus("");
                return;
            case 1:
                // An export needs at least two photos; with fewer it throws before any hashing or
                // file work.
                if (((CollageConfig) session.state).items.size() < 2) {
                    throw new IOException("请至少选择 2 张照片");
                }
                String hash;
                try {
                    // The digest covers the config's JSON text in UTF-8, so identical settings
                    // always name the same output directory, and loadExport can return an earlier
                    // export from it.
                    byte[] bytes = MessageDigest.getInstance("SHA-256").digest(((CollageConfig) session.state).toJsonString().getBytes(StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    for (byte value : bytes) {
                        // Masking with 255 makes negative bytes print as two hex digits, so -1
                        // gives ff rather than ffffffff. The 32 bytes give the 64 characters that
                        // the mode 0 name pattern expects.
                        sb.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(value & 255)));
                    }
                    hash = sb.toString();
                } catch (NoSuchAlgorithmException e) {
                    // Every Java platform must support SHA-256, and wrapping the exception keeps
                    // it within run's IOException signature.
                    throw new IOException(e);
                }
                DraftStore draftStore = new DraftStore((Context) session.context, new File((File) session.dir, "output-".concat(hash)));
                File outputDir = (File) draftStore.second;
                if (!outputDir.isDirectory() && !outputDir.mkdirs()) {
                    throw new IOException("无法创建导出目录");
                }
                StoredImage export = draftStore.loadExport();
                // Rendering happens only when loadExport finds nothing. The preview is built at
                // the config width and exported with a fresh EditState.
                if (export == null) {
                    preview = session.buildPreview(((CollageConfig) session.state).width);
                    try {
                        CollageConfig collageConfig = (CollageConfig) session.state;
                        export = draftStore.exportBitmap(preview, new EditState(), collageConfig.png, collageConfig.quality);
                    } finally {
                        // Recycled in finally so the bitmap's pixels are freed even when
                        // exportBitmap throws.
                        preview.recycle();
                    }
                }
                // A checkpoint failure is held, not thrown, so the finished export is still posted
                // to the UI. It is rethrown after posting, with the same message given to the
                // status.
                Exception draft = null;
                try {
                    albumCollageModel.session.checkpoint();
                } catch (Exception e) {
                    draft = e;
                }
                if (draft != null) {
                    albumCollageModel.postStatus("作品已保存到相册，但草稿同步失败；请重试保存草稿。");
                }
                albumCollageModel.mainHandler.post(new AlbumCollageResultAction(4, albumCollageModel, export));
                if (draft != null) {
                    throw new IOException("作品已保存到相册，但草稿同步失败；请重试保存草稿。", draft);
                }
                return;
            default:
                session.validateItems();
                return;
        }
    }
}
