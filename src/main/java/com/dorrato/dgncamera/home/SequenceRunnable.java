/*
 * Packs a reorder request (a list, a string and a runnables array) so it can run later. Modes 0
 * and 1 call AlbumCollageActivity's up and down moves, mode 2 calls GifMakerActivity's move up,
 * and any other mode calls its move down; all four get the same three arguments unchanged.
 */
package com.dorrato.dgncamera.home;

import java.util.ArrayList;

/**
 * mode 0/1: move a collage photo up/down; mode 2/other: move a GIF frame up/down.
 */
public final class SequenceRunnable implements Runnable {

    public final int mode;
    public final ArrayList list;
    public final String text;
    public final Runnable[] runnables;

    public SequenceRunnable(ArrayList items, String text, Runnable[] runnables, int mode) {
        this.mode = mode;
        this.list = items;
        this.text = text;
        this.runnables = runnables;
    }

    @Override
    public void run() {
        switch (this.mode) {
        case 0:
            AlbumCollageActivity.movePhotoUp(this.list, this.text, this.runnables);
            break;
        case 1:
            AlbumCollageActivity.movePhotoDown(this.list, this.text, this.runnables);
            break;
        case 2:
            GifMakerActivity.moveFrameUp(this.list, this.text, this.runnables);
            break;
        default:
            GifMakerActivity.moveFrameDown(this.list, this.text, this.runnables);
            break;
        }
    }
}
