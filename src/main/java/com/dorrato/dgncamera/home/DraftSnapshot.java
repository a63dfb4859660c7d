/*
 * Builds a read-only summary of one draft folder from its state.json, for display: title, photo
 * counts, layout, cover, completeness, disk usage and timestamp. All parsing sits in one try
 * block. A failure leaves the fields not yet read at their defaults, and disk usage is still
 * measured.
 */
package com.dorrato.dgncamera.home;

import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DraftSnapshot {
    public final File dir;
    public final String title;
    public final int photoCount;
    public final int target;
    public final int columns;
    public final File cover;
    public final boolean hasAllPhotos;
    public final long sizeBytes;
    public final boolean shared;
    public final long modifiedAt;

    public DraftSnapshot(File dir, File root) {
        String fallbackTitle = "拼拍草稿";
        this.dir = dir;
        this.shared = dir.equals(root);
        String readTitle = "无法读取的草稿";
        int photos = 0;
        int targetCount = 6;
        int columns = 2;
        File firstPhoto = null;
        boolean complete = false;
        long bytes = 0;
        // Taken before the read; File.lastModified gives 0 when state.json is missing.
        long modifiedAt = new File(dir, "state.json").lastModified();
        try {
            JSONObject state = new JSONObject(new String(new AtomicFile(new File(dir, "state.json")).readFully(), StandardCharsets.UTF_8));
            readTitle = state.optString("draft_name", state.optString("title", fallbackTitle));
            if (readTitle.trim().isEmpty()) readTitle = fallbackTitle;
            JSONArray array = state.getJSONArray("photos");
            photos = array.length();
            targetCount = state.optInt("target", 6);
            columns = state.optInt("columns", 2);
            // Values assigned before a throw are kept. A state with 17 photos keeps its title,
            // target and columns and reports photoCount 17, with no cover and hasAllPhotos false.
            if (photos > 16) throw new IOException("Invalid photo count");
            boolean foundAll = true;
            for (int i = 0; i < photos; i++) {
                String name = array.getJSONObject(i).getString("file");
                // The fixed 36-character pattern admits no slash and no dot before .jpg, so a name
                // cannot point outside the folder.
                if (!name.matches("[a-f0-9-]{36}\\.jpg")) throw new IOException("Invalid photo path");
                File photo = DraftFiles.childFile(dir, name);
                // A missing photo only clears completeness, and the cover is the first listed
                // photo that exists. An empty photos array gives hasAllPhotos true and no cover.
                if (!photo.isFile()) {
                    foundAll = false;
                    continue;
                }
                if (firstPhoto == null) firstPhoto = photo;
            }
            complete = foundAll;
            bytes = DraftFiles.diskUsage(dir);
        } catch (Exception ignored) {
            try {
                bytes = DraftFiles.diskUsage(dir);
            } catch (IOException ignoredBytes) { bytes = 0; }
        }
        title = readTitle;
        photoCount = photos;
        target = targetCount;
        this.columns = columns;
        cover = firstPhoto;
        hasAllPhotos = complete;
        sizeBytes = bytes;
        this.modifiedAt = modifiedAt;
    }
}
