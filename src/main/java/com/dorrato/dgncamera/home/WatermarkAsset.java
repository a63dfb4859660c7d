package com.dorrato.dgncamera.home;

import java.io.File;

/** 中文：素材库中的一张Logo或签名。 English: One logo (kind 0) or signature (kind 1) of the library. */
public final class WatermarkAsset {
    public final String id;
    public final File file;
    public final int kind;
    /** False when the local copy can no longer be decoded. */
    public final boolean available;

    public WatermarkAsset(String id, File file, int kind, boolean available) { this.id = id; this.file = file; this.kind = kind; this.available = available; }
}
