/*
 * Runnable that refreshes one album entry on the activity by index: action 0 calls
 * refreshAlbumForRotation, and any other code calls refreshAlbum.
 */
package com.dorrato.dgncamera.home;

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
        // index is captured at construction, so the refresh uses the position as it was when the
        // task was created, not when it runs.
        switch (this.action) {
            case 0:
                AlbumCollageActivity.refreshAlbumForRotation(this.activity, this.index);
                return;
            default:
                AlbumCollageActivity.refreshAlbum(this.activity, this.index);
                return;
        }
    }
}
