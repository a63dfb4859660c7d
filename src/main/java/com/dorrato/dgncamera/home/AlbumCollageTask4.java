package com.dorrato.dgncamera.home;

/**
 * Applies one chosen value to the collage. Action 0 sets the column count, and any other value the
 * background colour index.
 */
public final class AlbumCollageTask4 implements Runnable {
    public final int action;
    public final AlbumCollageActivity activity; // 所属Activity
    public final int index;

    public AlbumCollageTask4(AlbumCollageActivity activity, int index, int action) {
        this.action = action;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                { int columns = this.index; this.activity.change(config -> config.columns = columns); }
                return;
            default:
                { int background = this.index; this.activity.change(config -> config.background = background); }
                return;
        }
    }
}
