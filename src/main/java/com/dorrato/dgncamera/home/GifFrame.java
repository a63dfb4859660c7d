/*
 * Holds one GIF frame's name and path, with a random UUID for identity, an empty note and a
 * maxSize of 800.
 */
package com.dorrato.dgncamera.home;

import java.util.UUID;

public final class GifFrame {

    public final String name;

    public final String path;

    public String uuid = UUID.randomUUID().toString();

    public String note = "";

    public int maxSize = 800;

    public GifFrame(String name, String path) {
        this.name = name;
        this.path = path;
    }
}
