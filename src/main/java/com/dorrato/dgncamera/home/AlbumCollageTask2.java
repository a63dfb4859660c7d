/*
 * Runs one of five actions on an AlbumCollageModel, chosen by taskId. Ids 0 and 1 hand an
 * AlbumCollageTask to model.perform. Ids 2 and 3 publish a close reason on model.closed unless the
 * model is released. Id 4 builds the list of saved collage drafts and posts it to mainHandler as
 * AlbumCollageResultAction(3). Any other id frees the current result.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import app.editor.draft.DraftStore;

public final class AlbumCollageTask2 implements Runnable {
    public final int taskId;
    public final AlbumCollageModel model;

    public AlbumCollageTask2(AlbumCollageModel model, int taskId) {
        this.taskId = taskId;
        this.model = model;
    }

    @Override public void run() {
        switch (taskId) {
            case 0:
                model.perform(new AlbumCollageTask(model, 0), "");
                break;
            case 1:
                // Retry path: the inner task gets id 2 and perform receives a non-empty message,
                // where id 0 passes an empty one.
                model.perform(new AlbumCollageTask(model, 2), "导入已重试");
                break;
            case 2:
                if (!model.released) model.closed.setValue("saved");
                break;
            case 3:
                if (!model.released) model.closed.setValue("discarded");
                break;
            case 4:
                Context context = model.getApplication();
                ArrayList<String[]> rows = new ArrayList<>();
                File[] files = WorkDraft.collageDir(context).listFiles();
                if (files != null) {
                    // Rows come out in AssetComparator(0) order; a null listing skips the loop and
                    // posts an empty list.
                    Arrays.sort(files, new AssetComparator(0));
                    for (File directory : files) {
                        try {
                            String identifier = directory.getName();
                            context.getApplicationContext();
                            File source = DraftFiles.childDir(WorkDraft.collageDir(context), identifier);
                            JSONObject json = DraftStore.readJson(new File(source, "work.json"));
                            // Only version 1 files are listed. Any other version, a missing file
                            // or a bad state throws, and the empty catch skips that directory, so
                            // one broken draft never hides the rest.
                            if (json.getInt("version") != 1) {
                                throw new IOException("不支持的草稿版本");
                            }
                            CollageConfig config = CollageConfig.fromJson(json.getJSONObject("state"));
                            json.optString("saved");
                            // Each row is {folder name, label}. The label joins the work.json
                            // modification time, the title (or a default name when the title is
                            // blank) and the item count; a blank title with 3 items ends in the
                            // default name followed by the count 3.
                            rows.add(new String[] { directory.getName(), DateFormat.format("MM-dd HH:mm", new File(directory, "work.json").lastModified()) + " · " + (config.title.trim().isEmpty() ? "相册拼图" : config.title) + " · " + config.items.size() + " 张" });
                        } catch (Exception ignored) {
                        }
                    }
                }
                model.mainHandler.post(new AlbumCollageResultAction(3, model, rows));
                break;
            default:
                AlbumCollageResult collage = model.currentResult;
                if (collage != null) {
                    // Both bitmaps are recycled and the reference cleared, so later reads see null
                    // instead of a recycled bitmap.
                    if (collage.previewBitmap != null) collage.previewBitmap.recycle();
                    if (collage.focusBitmap != null) collage.focusBitmap.recycle();
                    model.currentResult = null;
                }
                break;
        }
    }
}
