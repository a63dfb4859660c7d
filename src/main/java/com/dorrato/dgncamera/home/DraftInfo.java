/*
 * Holds one draft's title, directory path, saved JSON state and whether it has edit history; the
 * constructor takes the directory last, after the history flag.
 */
package com.dorrato.dgncamera.home;

import org.json.JSONObject;

public final class DraftInfo {
    public final String title, path; public final JSONObject json; public final boolean hasHistory;
    public DraftInfo(String name, JSONObject state, boolean history, String directory) {
        title = name; json = state; hasHistory = history; path = directory;
    }
}
