/*
 * Immutable record of a photo: an integer kind, a name and its Uri.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

public final class PhotoResult {
        public final int kind; public final String name; public final Uri uri;
        public PhotoResult(int kind, String name, Uri uri) { this.kind = kind; this.name = name; this.uri = uri; }
    }
