/*
 * Immutable record of a stored image's URI, MIME type, key, pixel size and byte count. It is read
 * from and written to JSON under identical keys, so toJson output can be passed back to the
 * constructor.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoredImage {
    public final Uri uri;
    public final String mime, key;
    public final int width, height;
    public final long bytes;

    /**
     * Every key is required; a missing or mistyped one throws JSONException and no object is
     * created.
     */
    public StoredImage(JSONObject value)
        throws JSONException {
        uri = Uri.parse(
            value.getString("uri")
        );
        mime = value.getString("mime");
        key = value.getString("key");
        width = value.getInt("width");
        height = value.getInt("height");
        bytes = value.getLong("bytes");
    }

    public JSONObject toJson()
        throws JSONException {
        return new JSONObject()
            .put("uri", uri.toString())
            .put("mime", mime)
            .put("key", key)
            .put("width", width)
            .put("height", height)
            .put("bytes", bytes);
    }
}
