/*
 * Plain mutable data holder for one overlay entry: title and source are fixed at construction, id
 * starts as a fresh random UUID string, and text, style and font start empty.
 */
package com.dorrato.dgncamera.home;

import java.util.UUID;

import org.json.JSONObject;

public final class OverlayItem {
    public final String title;
    public final String source;
    public int order;
    public String id = UUID.randomUUID().toString();
    public String text = "";
    public String style = "";
    public String font = "";
    public JSONObject properties;

    public OverlayItem(String source, String title) {
        this.source = source;
        this.title = title;
    }
}
