/*
 * Sorts work folders, drafts, watermark files and work records from newest to oldest. The mode
 * given at construction decides what each element is and where its timestamp comes from. Modes 0
 * to 5 treat elements as directories and compare the last-modified time of a marker file inside
 * each one. Mode 6 reads DraftItem.modifiedTime, mode 7 reads the WatermarkAsset file's time, and
 * any other mode reads WorkItem.dateAdded.
 */
package com.dorrato.dgncamera.home;

import java.io.File;
import java.util.Comparator;

// Orders entries newest first.
public final class AssetComparator implements Comparator {
    /**
     * Chooses both the element type and the timestamp source; a value outside 0 to 7 falls to the
     * WorkItem branch, so a wrong mode shows up as a ClassCastException on the first comparison.
     */
    public final int mode;

    public AssetComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                {
                    File file = (File) first;
                    File file2 = (File) second;
                    // The arguments are swapped so that the newer time sorts first: if the first
                    // folder's file is at 2000 and the second's is at 1000, Long.compare(1000,
                    // 2000) is negative and the first folder leads. A folder without the file
                    // reads as lastModified 0 and sorts last.
                    return Long.compare(new File(file2, "work.json").lastModified(),
                            new File(file, "work.json").lastModified());
                }
            case 1:
                {
                    File file = (File) first;
                    File file2 = (File) second;
                    return Long.compare(new File(file2, "task.json").lastModified(),
                            new File(file, "task.json").lastModified());
                }
            case 2:
                {
                    File file = (File) first;
                    File file2 = (File) second;
                    return Long.compare(new File(file2, "work.json").lastModified(),
                            new File(file, "work.json").lastModified());
                }
            case 3:
                {
                    File file = (File) first;
                    File file2 = (File) second;
                    // This uses the same descending rule keyed on a different marker file, and two
                    // folders with equal times compare as 0.
                    return Long.compare(new File(file2, "state.json").lastModified(),
                            new File(file, "state.json").lastModified());
                }
            case 4:
                {
                    File file = (File) first;
                    File file2 = (File) second;
                    return Long.compare(new File(file2, "task.json").lastModified(),
                            new File(file, "task.json").lastModified());
                }
            case 5:
                {
                    File file = (File) first;
                    File file2 = (File) second;
                    return Long.compare(new File(file2, "work.json").lastModified(),
                            new File(file, "work.json").lastModified());
                }
            case 6:
                {
                    DraftItem draftEntry = (DraftItem) first;
                    // This reads the stored modifiedTime instead of touching the disk, keeping the
                    // second-before-first order.
                    return Long.compare(((DraftItem) second).modifiedTime, draftEntry.modifiedTime);
                }
            case 7:
                {
                    WatermarkAsset asset = (WatermarkAsset) first;
                    // This uses the asset file's own modification time; a missing file reads as 0
                    // and sorts last.
                    return Long.compare(((WatermarkAsset) second).file.lastModified(), asset.file.lastModified());
                }
            default:
                {
                    WorkItem workItem = (WorkItem) first;
                    // Any other mode, including a negative one, compares dateAdded in descending
                    // order.
                    return Long.compare(((WorkItem) second).dateAdded, workItem.dateAdded);
                }
        }
    }
}
