/*
 * Holds the settings and photo list for one collage and converts them to and from a JSONObject.
 * fromJson is the only place that validates: it reads the layout values and rejects out-of-range
 * ones, then builds each CollageItem and checks its id, caption and focus point. toJson writes
 * back under the same keys, so copy works by a serialization round trip that runs every check
 * again. Values assigned directly to the public fields are not checked until the next fromJson or
 * copy.
 */
package com.dorrato.dgncamera.home;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CollageConfig {
    public final ArrayList<CollageItem> items =
        new ArrayList<CollageItem>();

    /**
     * These initial values last only in a config built with new, since fromJson overwrites every
     * one of them. Only width and quality fall back to 2400 and 95 when their keys are absent.
     */
    public int columns = 2, gap = 8, background = 1, width = 2400, quality = 95;
    public boolean fill, header, numbering, png;
    public String title = "";

    public static CollageConfig fromJson(JSONObject json)
        throws JSONException {
        CollageConfig value = new CollageConfig();
        value.columns = json.getInt("columns");
        value.gap = json.getInt("gap");
        value.background = json.getInt("background");
        value.width = json.optInt("width", 2400);
        value.quality = json.optInt("quality", 95);
        value.fill = json.getBoolean("fill");
        value.header = json.getBoolean("header");
        value.numbering =
            json.getBoolean("numbering");
        value.png = json.optBoolean("png");
        value.title = json.getString("title");
        // Width must be exactly one of three sizes, so 2000 fails even though it lies between 1200
        // and 3600. Every layout check runs before any item is read.
        if (
            value.columns < 1
                || value.columns > 4
                || value.gap < 0
                || value.gap > 32
                || value.background < 0
                || value.background > 2
                || (value.width != 1200
                    && value.width != 2400
                    && value.width != 3600)
                || value.quality < 60
                || value.quality > 100
                || value.title.length() > 200
        ) {
            throw new JSONException("拼图参数无效");
        }
        JSONArray list = json.getJSONArray("items");
        // More than 16 entries are rejected before any entry is parsed.
        if (list.length() > 16) {
            throw new JSONException("每张拼图最多 16 张照片");
        }
        // Collects the ids seen so far; add returns false on a repeat, which the check below
        // treats as invalid.
        HashSet<String> ids = new HashSet<String>();
        for (int index = 0; index < list.length(); ++index) {
            JSONObject entry =
                list.getJSONObject(index);
            CollageItem item = new CollageItem(
                entry.getString("uri"),
                entry.getString("name")
            );
            item.uuid = entry.getString("id");
            item.text = entry.optString("caption");
            // Caption and the value read from the error key default to empty strings when absent.
            // toJson writes fontName back under the error key, so it survives a round trip.
            item.fontName = entry.optString("error");
            // Missing or non-numeric coordinates default to the centre, 0.5. A double too large
            // for float, such as 1e300, becomes infinite after the cast and fails the finiteness
            // check.
            item.x =
                (float) entry.optDouble("x", 0.5d);
            item.y = (float) entry.optDouble(
                "y",
                0.5d
            );
            // Ids must be unique UUIDs and the focus point must lie inside the photo.
            if (
                !item.uuid.matches(
                    "[a-f0-9-]{36}"
                ) || !ids.add(item.uuid)
                    || item.text.length() > 300
                    || !Float.isFinite(item.x)
                    || !Float.isFinite(item.y)
                    || item.x < 0f || item.x > 1f
                    || item.y < 0f
                    || item.y > 1f
            ) {
                throw new JSONException("照片或取景参数无效");
            }
            // A bad entry throws before reaching here, so the whole parse fails and no partly
            // filled config is returned.
            value.items.add(item);
        }
        return value;
    }

    public JSONObject toJson()
        throws JSONException {
        JSONArray list = new JSONArray();
        for (CollageItem item : items) {
            list.put(
                new JSONObject()
                    .put("id", item.uuid)
                    .put("uri", item.kind)
                    .put("name", item.payload)
                    .put("caption", item.text)
                    .put("error", item.fontName)
                    .put("x", item.x)
                    .put("y", item.y)
            );
        }
        return new JSONObject()
            .put("items", list)
            .put("columns", columns)
            .put("gap", gap)
            .put("background", background)
            .put("width", width)
            .put("quality", quality)
            .put("fill", fill)
            .put("header", header)
            .put("numbering", numbering)
            .put("png", png)
            .put("title", title);
    }

    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Copies by serializing and parsing again, so a config whose fields were set out of range, for
     * example columns = 5, fails here with IllegalStateException instead of being copied.
     */
    public CollageConfig copy() {
        try {
            return fromJson(toJson());
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
