/*
 * One collage element. Its kind and payload are fixed, it gets a random UUID, and its position
 * (default 0.5, 0.5), text and font name can be changed.
 */
package com.dorrato.dgncamera.home;

import java.util.UUID;

public final class CollageItem {
        public final String kind;
        public final String payload;
        public String uuid = UUID.randomUUID().toString();
        public float x = .5f;
        public float y = .5f;
        public String text = "";
        public String fontName = "";
        public CollageItem(String k, String p) {
            kind = k;
            payload = p;
        }
    }
