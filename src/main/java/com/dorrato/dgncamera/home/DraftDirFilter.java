package com.dorrato.dgncamera.home;

import java.io.File;
import java.io.FileFilter;

/** Accepts directories that hold a draft state file or its backup. */
public final class DraftDirFilter implements FileFilter {
        @Override public final boolean accept(File f) {
            // The backup alone is enough, so a directory whose state.json is missing still counts
            // as a draft.
            return f.isDirectory() && (new File(f,"state.json").isFile()||new File(f,"state.json.bak").isFile());
        }
    }
