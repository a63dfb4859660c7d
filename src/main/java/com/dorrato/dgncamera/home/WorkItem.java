/*
 * Immutable record of one media entry: Uri, name, MIME type, dimensions, date added, size, folder
 * and tag.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

public final class WorkItem {
        public final Uri uri; public final String name; public final String mimeType; public final int width, height;
        public final long dateAdded, size; public final String folder, tag;
        public WorkItem(Uri uri, String name, String mimeType, int width, int height, long dateAdded, long size,
                 String folder, String tag) { this.uri = uri; this.name = name; this.mimeType = mimeType;
            this.width = width; this.height = height; this.dateAdded = dateAdded; this.size = size; this.folder = folder; this.tag = tag; }
        /**
         * Returns 3 for the GIF MIME type, 2 for the collage folders or names starting "collage-",
         * and 1 otherwise. GIF wins even for a collage name. folder and name must be non-null, but
         * mimeType may be null.
         */
        public final int mediaType() { if ("image/gif".equals(mimeType)) return 3; if (folder.equals("album-collage") || folder.equals("collage-drafts")
                || name.startsWith("collage-")) return 2; return 1; }
    }
