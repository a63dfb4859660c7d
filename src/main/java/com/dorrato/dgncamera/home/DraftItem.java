package com.dorrato.dgncamera.home;

import java.io.File;

/**
 * One local draft as BitmapUtils.listDrafts found it. type is one of DraftFiles.DRAFT_DIRS and id
 * the draft's directory name. count is -1 when unknown. measured says whether sizeBytes could be
 * counted. restorable is true only when every check of its kind passed; otherwise note says why.
 */
public final class DraftItem {
    public final String type;
    public final String id;
    public final String title;
    public final int count;
    public final long sizeBytes;
    public final long modifiedTime;
    public final boolean inUse;
    public final boolean restorable;
    public boolean measured;
    public String note = "";
    public File preview;

    public DraftItem(String type, String id, String title, int count, long sizeBytes, long modifiedTime, boolean inUse, boolean restorable) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.count = count;
        this.sizeBytes = sizeBytes;
        this.modifiedTime = modifiedTime;
        this.inUse = inUse;
        this.restorable = restorable;
    }
}
