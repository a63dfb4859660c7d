/*
 * Mutable record of one work draft: a random UUID id unless reassigned, a fixed root path and
 * display name, and editable title, note, layout numbers, JSON state and update time.
 */
package com.dorrato.dgncamera.home;

import java.util.UUID;

import org.json.JSONObject;

public final class WorkRecord {
    public String draftId = UUID.randomUUID().toString();
    public final String rootPath;
    public final String displayName;
    public String title = "";
    public String note = "";
    public int photoTarget;
    public int columnCount;
    public int sortOrder;
    public JSONObject state;
    public long updatedAt;
    public WorkRecord(String root, String name) { rootPath = root; displayName = name; }
}
