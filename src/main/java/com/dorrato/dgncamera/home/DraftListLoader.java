/*
 * Runs off the UI thread: kind 0 makes a HomePhotoModel save its photo to the album, and any other
 * kind scans the image-editor draft folders. Each listed row pairs a folder name with a label
 * built from the work file's modification time, and the list is posted back via runOnUiThread.
 */
package com.dorrato.dgncamera.home;

import android.text.format.DateFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.editor.draft.DraftStore;

/**
 * Kind 0 saves a HomePhotoModel's photo to the album. Any other kind scans editor drafts for an ImageToolsPage and
 * hands the rows to the UI thread.
 */
public final class DraftListLoader implements Runnable {
public final int kind; public final Object target;
public DraftListLoader(Object target, int kind) { this.kind = kind; this.target = target; }
@Override public void run() {
    if (kind == 0) { ((HomePhotoModel) target).saveToAlbum(); return; }
    ImageToolsPage host = (ImageToolsPage) target;
    HomeActivity activity = host.activity;
    ArrayList<String[]> list = new ArrayList<>();
    // listFiles gives null when the folder is absent, so an empty list is still posted.
    File[] files = new File(activity.getFilesDir(), "image-editor").listFiles();
    if (files != null) {
        Arrays.sort(files, new AssetComparator(5));
        for (File dir : files) {
            if (new File(dir, "source").isFile() && new File(dir, "work.json").isFile()) {
                try {
                    EditHistory history = EditHistory.fromJson(DraftStore.readJson(new File(dir, "work.json")).getJSONObject("history"));
                    boolean unsaved = !history.current().toJsonString().equals(history.saved);
                    // A draft is listed when its current state differs from the saved one or a
                    // checkpoint exists; only the unsaved case gets the suffix.
                    if (unsaved || new File(dir, "checkpoint.json").isFile()) {
                        list.add(new String[]{dir.getName(), "图片编辑 · "
                                + DateFormat.format("MM-dd HH:mm", new File(dir, "work.json").lastModified())
                                + (unsaved ? "（待恢复）" : "")});
                    }
                } catch (Exception ignored) {
                    // unreadable drafts are left out of the list
                }
            }
        }
    }
    activity.runOnUiThread(new AlbumCollageResultAction(26, host, list));
}
}
