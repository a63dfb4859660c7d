/*
 * Holds a GIF project: up to 30 frames plus a playback speed percentage and a loop setting.
 * fromJson is strict. It accepts only speeds 50, 100, 150 or 200 and loops 0, 1 or 3. Each frame
 * needs a canonical UUID string that is unique in the list, and a duration of 100 to 5000 ms in
 * steps of 100. copy and toJsonString serialize through toJson, and copy re-parses the result, so
 * an invalid in-memory state surfaces as IllegalStateException.
 */
package com.dorrato.dgncamera.home;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Items are GifFrame frames, at most 30. Speed is a percentage, and loops is the repeat setting.
 */
public final class GifConfig {
    public final ArrayList<GifFrame> items = new ArrayList<>();
    // The import task reads the same list as frames.
    public final ArrayList<GifFrame> frames = items;
    public int speed = 100;
    public int loops = 0;

    public static GifConfig fromJson(JSONObject root) throws JSONException {
        GifConfig config = new GifConfig();
        config.speed = root.getInt("speed");
        config.loops = root.getInt("loops");
        if ((config.speed != 50 && config.speed != 100 && config.speed != 150 && config.speed != 200)
                || (config.loops != 0 && config.loops != 1 && config.loops != 3))
            throw new JSONException("GIF 播放参数无效");
        JSONArray array = root.getJSONArray("items");
        if (array.length() > 30) throw new JSONException("GIF 最多 30 帧");
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            GifFrame draft = new GifFrame(item.getString("uri"), item.getString("name"));
            draft.uuid = item.getString("id");
            draft.note = item.optString("error");
            draft.maxSize = item.getInt("duration");
            try {
                // The round trip requires the id to be exactly the lowercase hyphenated form that
                // UUID produces. A malformed string also ends up here, because UUID.fromString
                // throws a RuntimeException for it.
                if (!UUID.fromString(draft.uuid).toString().equals(draft.uuid)) {
                    throw new IllegalArgumentException();
                }
            } catch (RuntimeException ignored) {
                throw new JSONException("帧标识无效");
            }
            // HashSet.add returns false for an id already seen, so a duplicate frame id fails with
            // the duration error message.
            if (!ids.add(draft.uuid) || draft.maxSize < 100 || draft.maxSize > 5000 || draft.maxSize % 100 != 0) {
                throw new JSONException("帧时长无效");
            }
            config.items.add(draft);
        }
        return config;
    }

    public final GifConfig copy() {
        try {
            return fromJson(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public final int frameDuration(GifFrame draft) {
        // Scales the stored duration by speed and rounds to 10 ms. For example 500 ms at speed 150
        // gives 333.3, rounded to 33 tens, so 330 ms. 100 ms at speed 200 gives 50 ms. The result
        // is never below 20.
        return Math.max(20, Math.round(draft.maxSize * 100.0f / speed / 10.0f) * 10);
    }

    public final JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Object obj : items) {
            GifFrame draft = (GifFrame) obj;
            array.put(new JSONObject().put("id", draft.uuid).put("uri", draft.name).put("name", draft.path).put("error", draft.note).put("duration", draft.maxSize));
        }
        return new JSONObject().put("items", array).put("speed", speed).put("loops", loops);
    }

    public final String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
