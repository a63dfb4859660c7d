/*
 * Applies a config object to a captured list of items once the config arrives through
 * Consumer.accept. Mode 0 treats the config as a CollageConfig sort order for
 * AlbumCollageActivity, and any other mode casts it to GifConfig for GifMakerActivity's frame
 * replacement.
 */
package com.dorrato.dgncamera.home;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * mode 0: CollageConfig -> AlbumCollageActivity.applySortOrder(items, config)
 * other modes: GifConfig -> GifMakerActivity.replaceFrames(items, config)
 */
public final class ListConsumer implements Consumer {

    public final int mode;
    public final ArrayList list;

    public ListConsumer(ArrayList items, int mode) {
        this.mode = mode;
        this.list = items;
    }

    @Override
    public void accept(Object config) {
        switch (this.mode) {
        case 0:
            AlbumCollageActivity.applySortOrder(this.list, (CollageConfig) config);
            break;
        default:
            GifMakerActivity.replaceFrames(this.list, (GifConfig) config);
            break;
        }
    }
}
