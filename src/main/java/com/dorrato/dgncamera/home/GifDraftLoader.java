/*
 * Runs one job for GifMakerModel, chosen by mode when it is built. Mode 0 starts GifMakerAction 1
 * with no message, and mode 1 starts action 0 with a retry message. Modes 2 and 3 set timedOut
 * unless the model is closed. Any other mode scans the GIF draft folder and posts a list of draft
 * names and summaries back through the model's main handler.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import app.editor.draft.DraftStore;

public final class GifDraftLoader implements Runnable {
  public final int mode;
  public final GifMakerModel model;
  public GifDraftLoader(GifMakerModel model, int mode) {
    this.mode = mode;
    this.model = model;
  }

  @Override 
  public final void run() {
    switch (this.mode) {
      case 0:
        GifMakerModel gifModel = this.model;
        gifModel.runAction(new GifMakerAction(gifModel, 1), "");
        return;
      case 1:
        GifMakerModel gifMakerModel = this.model;
        gifMakerModel.runAction(new GifMakerAction(gifMakerModel, 0), "导入已重试");
        return;
      case 2:
        GifMakerModel viewModel = this.model;
        // The closed check keeps a late timeout from updating a model that has already been
        // closed.
        if (!viewModel.closed) {
          viewModel.timedOut.setValue(Boolean.TRUE);
        }
        return;
      case 3:
        GifMakerModel viewModel2 = this.model;
        if (!viewModel2.closed) {
          viewModel2.timedOut.setValue(Boolean.TRUE);
        }
        return;
      default:
        // Lists the saved GIF drafts as {name, summary} pairs and hands them to the main thread.
        GifMakerModel gifMakerModel2 = this.model;
        Context context = gifMakerModel2.getApplication();
        ArrayList arrayList = new ArrayList();
        // listFiles returns null when the folder is missing or unreadable, and an empty list is
        // still posted.
        File[] listFiles = WorkDraft.gifDir(context).listFiles();
        if (listFiles != null) {
          // Drafts are sorted with AssetComparator mode 2, and the result list keeps that order.
          Arrays.sort(listFiles, new AssetComparator(2));
          for (File entry : listFiles) {
            try {
              String workId = entry.getName();
              context.getApplicationContext();
              File workDir = DraftFiles.childDir(WorkDraft.gifDir(context), workId);
              JSONObject root = DraftStore.readJson(new File(workDir, "work.json"));
              // Only version 1 is accepted; any other version throws, the catch below swallows it,
              // and that draft is left out.
              if (root.getInt("version") != 1) {
                throw new IOException("不支持的 GIF 草稿版本");
              }
              // The frame count is the number of items in the saved state.
              int frameCount = GifConfig.fromJson(root.getJSONObject("state")).items.size();
              root.optString("saved");
              StringBuilder sb = new StringBuilder();
              // The summary joins the work.json modification time in month-day hour:minute form
              // with the frame count, so a draft with 12 frames ends in " · GIF · 12 帧".
              sb.append(DateFormat.format("MM-dd HH:mm", new File(entry, "work.json").lastModified()))
                .append(" · GIF · ")
                .append(frameCount)
                .append(" 帧");
              // Each entry is a two-element array holding the draft folder name and its summary.
              arrayList.add(new String[]{entry.getName(), sb.toString()});
            } catch (Exception ignored) {}
          }
        }
        // The list is posted even when empty, so the UI always receives a result for the scan.
        gifMakerModel2.mainHandler.post(new AlbumCollageResultAction(15, gifMakerModel2, arrayList));
        return;
    }
  }
}
