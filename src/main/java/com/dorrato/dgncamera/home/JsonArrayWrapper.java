/*
 * Keeps a JSON string together with its parsed JSONArray; the constructor throws JSONException if
 * the text is not a JSON array.
 */
package com.dorrato.dgncamera.home;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonArrayWrapper {
    public final String json;
    public final JSONArray array;

    public JsonArrayWrapper(String str) throws JSONException {
        this.json = str;
        this.array = new JSONArray(str);
    }
}
