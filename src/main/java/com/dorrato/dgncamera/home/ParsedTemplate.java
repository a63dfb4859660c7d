/*
 * Holds one parsed template: its display title, its JSON object, an enabled flag and a path. All
 * are final fields set once by the constructor.
 */
package com.dorrato.dgncamera.home;

import org.json.JSONObject;

/** 中文：解析后的模板条目。 English: A parsed template entry. */
public final class ParsedTemplate {
    public final boolean enabled;
    public final JSONObject json;
    public final String path;
    public final String title;

    public ParsedTemplate(String title, JSONObject json, boolean enabled, String path) { this.title = title; this.json = json; this.enabled = enabled; this.path = path; }
}
