/*
 * Applies one of five fixed edits to the object it receives, chosen by the mode given at
 * construction. Modes 0 to 3 pass a CollageConfig to a static method of AlbumCollageActivity, and
 * any other mode resets an EditState's canvas fields.
 */
package com.dorrato.dgncamera.home;

import java.util.function.Consumer;

public final class AlbumCollageConsumer implements Consumer {
    public final int mode;

    public AlbumCollageConsumer(int mode) {
        this.mode = mode;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                AlbumCollageActivity.toggleNumbering((CollageConfig) obj);
                return;
            case 1:
                AlbumCollageActivity.clearCrop((CollageConfig) obj);
                return;
            case 2:
                AlbumCollageActivity.clearFillFormat((CollageConfig) obj);
                return;
            case 3:
                AlbumCollageActivity.hideHeader((CollageConfig) obj);
                return;
            // The object must be an EditState here, or the cast throws ClassCastException. A
            // canvasMode of -1 leaves every ratio button in EditorToolPanel unhighlighted, because
            // those buttons light only when canvasMode is at least 0.
            default:
                EditState editState = (EditState) obj;
                editState.canvasMode = -1;
                editState.canvasAspect = 0.0f;
                editState.photoScale = 1.0f;
                editState.backgroundFile = "";
        }
    }
}
