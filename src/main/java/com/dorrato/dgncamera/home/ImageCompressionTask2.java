/*
 * Runs one of several ImageCompressionModel chores chosen by action. Action 0 deletes the source
 * file, then posts action 2 to the main handler, which recycles both bitmaps of the current pair
 * and drops it. Action 1, and any action above 3, posts an empty result. Action 3 scans saved
 * compression tasks on disk, builds a one-line summary for each readable folder and posts the list
 * to the main handler.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.text.format.DateFormat;

import app.editor.draft.DraftStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImageCompressionTask2 implements Runnable {
    public final int action;
    public final ImageCompressionModel model;

    public ImageCompressionTask2(ImageCompressionModel model, int action) {
        this.action = action;
        this.model = model;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                ImageCompressionModel imageModel = this.model;
                // sourceFile may be null; the bitmap cleanup is posted either way.
                if (imageModel.sourceFile != null) {
                    imageModel.sourceFile.delete();
                }
                imageModel.mainHandler.post(new ImageCompressionTask2(imageModel, 2));
                return;
            }
            case 1:
                this.model.postResult("");
                return;
            case 2: {
                BitmapPair bitmapPair;
                ImageCompressionModel imageModel = this.model;
                // original and preview are each recycled only when present, so a pair holding just
                // one bitmap is handled too.
                if (!(imageModel.currentPair == null || imageModel.currentPair.original == null)) {
                    bitmapPair = imageModel.currentPair;
                    bitmapPair.original.recycle();
                }
                if (!(imageModel.currentPair == null || imageModel.currentPair.preview == null)) {
                    bitmapPair = imageModel.currentPair;
                    bitmapPair.preview.recycle();
                }
                if (imageModel.currentPair != null) {
                    imageModel.currentPair = null;
                }
                return;
            }
            // Builds one summary per folder under files/image-compression, in
            // AssetComparator(4) order, and hands the list to the main handler as AlbumCollageResultAction
            // 22.
            case 3: {
                ImageCompressionModel imageModel = this.model;
                Context application = imageModel.getApplication();
                ArrayList summaries = new ArrayList();
                File[] taskFiles = new File(application.getFilesDir(), "image-compression").listFiles();
                // listFiles returns null when the folder is missing or unreadable, and an empty
                // summary list is then still posted.
                if (taskFiles != null) {
                    Arrays.sort(taskFiles, new AssetComparator(4));
                    int fileCount = taskFiles.length;
                    int fileIndex = 0;
                    while (fileIndex < fileCount) {
                        File file = taskFiles[fileIndex];
                        try {
                            String name = file.getName();
                            ArrayList records = new ArrayList();
                            application.getApplicationContext();
                            File taskDir = BatchTask.compressionTaskDir(application, name);
                            JSONObject taskJson = DraftStore.readJson(new File(taskDir, "task.json"));
                            // The parsed config is not kept. A missing config, created or items
                            // key makes the org.json getters throw, and that folder is skipped.
                            CompressionSettings.fromJson(taskJson.getJSONObject("config"));
                            long created = taskJson.getLong("created");
                            taskJson.optLong("finished");
                            JSONArray items = taskJson.getJSONArray("items");
                            // A task must hold between 1 and 200 items, so 0 or 201 items rejects
                            // the folder.
                            if (items.length() < 1 || items.length() > 200) {
                                throw new IOException("\u6279\u91cf\u4efb\u52a1\u6570\u91cf\u65e0\u6548");
                            }
                            HashSet ids = new HashSet();
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                String uri = item.getString("uri");
                                WorkRecord workRecord = new WorkRecord(uri, item.getString("name"));
                                workRecord.draftId = item.getString("id");
                                BatchTask.requireCompressTaskId(workRecord.draftId);
                                // Each id must pass requireCompressTaskId and be unique within the
                                // task. HashSet.add returns false on a repeat, which rejects the
                                // whole folder.
                                if (!ids.add(workRecord.draftId)) {
                                    throw new IOException("\u4efb\u52a1\u8bb0\u5f55\u91cd\u590d");
                                }
                                // The record's fields carry item values under other names:
                                // original size in updatedAt, width in columnCount, height in
                                // sortOrder, error text in title, status in photoTarget and the
                                // output object in state.
                                workRecord.updatedAt = item.optLong("originalBytes");
                                workRecord.columnCount = item.optInt("originalWidth");
                                workRecord.sortOrder = item.optInt("originalHeight");
                                workRecord.title = item.optString("error");
                                workRecord.note = item.optString("note");
                                workRecord.photoTarget = item.getInt("status");
                                // A status outside 0 to 3 rejects the folder, and status 1 is
                                // stored as 0, so only 0, 2 and 3 remain in records.
                                if (workRecord.photoTarget < 0 || workRecord.photoTarget > 3) {
                                    throw new IOException("\u4efb\u52a1\u72b6\u6001\u65e0\u6548");
                                }
                                if (workRecord.photoTarget == 1) {
                                    workRecord.photoTarget = 0;
                                }
                                workRecord.state = item.optJSONObject("output");
                                records.add(workRecord);
                            }
                            // Count the records whose status is 2
                            int doneCount = 0;
                            for (int k = 0; k < records.size(); k++) {
                                if (((WorkRecord) records.get(k)).photoTarget == 2) {
                                    doneCount++;
                                }
                            }
                            // The second string is the created time as MM-dd HH:mm, followed by
                            // fixed text and done/total; for example, 3 of 5 records at status 2
                            // give 3 / 5.
                            summaries.add(new String[]{name, ((Object) DateFormat.format("MM-dd HH:mm", created)) + " \u00b7 \u538b\u7f29\u4e0e\u5c3a\u5bf8 \u00b7 \u6210\u529f " + doneCount + " / " + records.size()});
                        } catch (Exception e) {
                            // A task folder that cannot be read is skipped
                        }
                        fileIndex++;
                    }
                }
                imageModel.mainHandler.post(new AlbumCollageResultAction(22, imageModel, summaries));
                return;
            }
            default:
                // Action 4, which DispatchRunnable action 9 passes to process, lands here.
                this.model.postResult("");
                return;
        }
    }
}
