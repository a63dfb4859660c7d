/*
 * Runs one of several jobs for a BatchWatermarkModel, chosen by kind. Kind 0 scans the
 * batch-watermark folder under the app's files directory, parses each task's task.json into items,
 * and posts a list of folder-name and summary pairs through the model's handler. Kinds 1 and 2
 * post an empty status. Kind 3 deletes the preview source file and then posts kind 4, whose
 * default branch recycles and clears the preview bitmap.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;

import app.editor.draft.DraftStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// Batch-watermark background work: loading saved tasks, clearing the message, deleting the preview file and freeing the preview bitmap.
public final class BatchWatermarkWorker implements Runnable {
  /**
   * kind selects the branch in run; model supplies the application, handler and preview state that
   * the branches read or change.
   */
  public final int kind; public final BatchWatermarkModel model;
  public BatchWatermarkWorker(BatchWatermarkModel model, int kind) { this.kind = kind; this.model = model; }
  @Override public final void run() {
    switch (kind) {
      case 0: {
        BatchWatermarkModel self = model;
        Context context = self.getApplication();
        ArrayList<String[]> tasks = new ArrayList<>();
        File filesDir = context.getFilesDir();
        // listFiles returns null when the folder is missing or unreadable; an empty task list is
        // still posted in that case.
        File[] dirs = new File(filesDir, "batch-watermark").listFiles();
        if (dirs != null) {
          Arrays.sort(dirs, new AssetComparator(1));
          for (File dir : dirs) {
            // A task that cannot be read completely is left out of the list.
            try {
              String name = dir.getName();
              ArrayList<BatchTaskItem> items = new ArrayList<>();
              context.getApplicationContext();
              File taskDir = BatchTask.watermarkTaskDir(context, name);
              JSONObject task = DraftStore.readJson(new File(taskDir, "task.json"));
              WatermarkConfig config = WatermarkConfig.fromJson(task.getJSONObject("config"));
              long created = task.getLong("created");
              task.optLong("finished");
              JSONArray entries = task.getJSONArray("items");
              // A task must hold 1 to 200 items inclusive; otherwise it throws and the whole task
              // is skipped.
              if (entries.length() < 1 || entries.length() > 200) throw new IOException("批量任务数量无效");
              HashSet<String> ids = new HashSet<>();
              for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String uri = entry.getString("uri");
                BatchTaskItem item = new BatchTaskItem(uri, entry.getString("name"));
                item.id = entry.getString("id");
                BatchTask.requireWatermarkTaskId(item.id);
                // Item ids must be unique within a task; HashSet.add returns false on a repeat,
                // which rejects the task.
                if (!ids.add(item.id)) throw new IOException("任务记录重复");
                item.exif = entry.optString("exif");
                item.error = entry.optString("error");
                item.note = entry.optString("note");
                int status = entry.getInt("status");
                item.status = status;
                // Status must be 0 to 3, and a stored status of 1 is loaded as 0.
                if (status < 0 || status > 3) throw new IOException("任务状态无效");
                if (status == 1) item.status = 0;
                item.output = entry.optJSONObject("output");
                items.add(item);
              }
              int done = 0;
              // Only status 2 counts as a success: items with statuses 2, 0 and 2 give "2 / 3".
              for (BatchTaskItem item : items) if (item.status == 2) done++;
              tasks.add(new String[] {dir.getName(), DateFormat.format("MM-dd HH:mm", created) + " · " + config.title
                  + " · 成功 " + done + " / " + items.size()});
            } catch (Exception error) {
              continue;
            }
          }
        }
        self.handler.post(new AlbumCollageResultAction(8, self, tasks));
        break;
      }
      case 1: model.postStatus(""); break;
      case 2: model.postStatus(""); break;
      // The file is deleted here, then freeing the bitmap is posted as kind 4, so it runs on the
      // handler's thread after the deletion.
      case 3: { BatchWatermarkModel self = model; if (self.previewSource != null) self.previewSource.delete(); self.handler.post(new BatchWatermarkWorker(self, 4)); break; }
      // Setting the field to null after recycle stops a later run from recycling the same bitmap
      // again.
      default: { BatchWatermarkModel self = model; if (self.previewBitmap != null) { self.previewBitmap.recycle(); self.previewBitmap = null; } break; }
    }
  }
}
