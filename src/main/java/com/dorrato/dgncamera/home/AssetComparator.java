package com.dorrato.dgncamera.home;

import java.io.File;
import java.util.Comparator;

// Orders entries newest first.
public final class AssetComparator implements Comparator {
    public final int mode;

    public AssetComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                {
                    File file = (File) obj;
                    File file2 = (File) obj2;
                    return Long.compare(new File(file2, "work.json").lastModified(),
                            new File(file, "work.json").lastModified());
                }
            case 1:
                {
                    File file = (File) obj;
                    File file2 = (File) obj2;
                    return Long.compare(new File(file2, "task.json").lastModified(),
                            new File(file, "task.json").lastModified());
                }
            case 2:
                {
                    File file = (File) obj;
                    File file2 = (File) obj2;
                    return Long.compare(new File(file2, "work.json").lastModified(),
                            new File(file, "work.json").lastModified());
                }
            case 3:
                {
                    File file = (File) obj;
                    File file2 = (File) obj2;
                    return Long.compare(new File(file2, "state.json").lastModified(),
                            new File(file, "state.json").lastModified());
                }
            case 4:
                {
                    File file = (File) obj;
                    File file2 = (File) obj2;
                    return Long.compare(new File(file2, "task.json").lastModified(),
                            new File(file, "task.json").lastModified());
                }
            case 5:
                {
                    File file = (File) obj;
                    File file2 = (File) obj2;
                    return Long.compare(new File(file2, "work.json").lastModified(),
                            new File(file, "work.json").lastModified());
                }
            case 6:
                {
                    DraftItem draftEntry = (DraftItem) obj;
                    return Long.compare(((DraftItem) obj2).modifiedTime, draftEntry.modifiedTime);
                }
            case 7:
                {
                    WatermarkAsset asset = (WatermarkAsset) obj;
                    return Long.compare(((WatermarkAsset) obj2).file.lastModified(), asset.file.lastModified());
                }
            default:
                {
                    WorkItem workItem = (WorkItem) obj;
                    return Long.compare(((WorkItem) obj2).dateAdded, workItem.dateAdded);
                }
        }
    }
}
