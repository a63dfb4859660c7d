/*
 * Holds one media entry read from a JSON object and writes it back under the same eight keys, so
 * toJson output can be passed straight to the constructor again.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaItemRecord {
    public final long bytes;
    public final int duration;
    public final int frames;
    public final int height;
    public final String key;
    public final int plays;
    public final Uri uri;
    public final int width;

    /**
     * Every key is required. A missing key or a value of the wrong type throws JSONException, so
     * no partly filled record is built.
     */
    public MediaItemRecord(JSONObject jSONObject) throws JSONException {
        this.uri = Uri.parse(jSONObject.getString("uri"));
        this.key = jSONObject.getString("key");
        this.width = jSONObject.getInt("width");
        this.height = jSONObject.getInt("height");
        this.frames = jSONObject.getInt("frames");
        this.duration = jSONObject.getInt("duration");
        this.plays = jSONObject.getInt("plays");
        this.bytes = jSONObject.getLong("bytes");
    }

    public final JSONObject toJson() throws JSONException {
        // bytes is written as a long and read back with getLong, so sizes above Integer.MAX_VALUE
        // survive the round trip.
        return new JSONObject().put("uri", this.uri.toString()).put("key", this.key).put("width", this.width).put("height", this.height).put("frames", this.frames).put("duration", this.duration).put("plays", this.plays).put("bytes", this.bytes);
    }
}
