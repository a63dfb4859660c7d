/*
 * Holder that pairs a file with a label and an integer index, all fixed at construction.
 */
package com.dorrato.dgncamera.home;

import java.io.File;

public final class FileEntry {
    public final File file;
    public final String label;
    public final int index;

    public FileEntry(File file, String str, int i) {
        this.file = file;
        label = str;
        index = i;
    }
}
