/*
 * Forwards lifecycle Observer changes to static AlbumCollageActivity handlers. The action code
 * picks both the handler and the cast applied to the value: 0 album event, 1 collage result, 2
 * status string, 3 stored image, anything else a photo list.
 */
package com.dorrato.dgncamera.home;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

public final class AlbumCollageObserver implements Observer {
    public final int action;
    public final AlbumCollageActivity activity; // 所属Activity

    public AlbumCollageObserver(AlbumCollageActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Object value) {
        // A value whose type does not match its action's cast throws ClassCastException, so each
        // registration must pair the code with the data type it observes.
        switch (this.action) {
            case 0:
                AlbumCollageActivity.onAlbumEvent(this.activity, (AlbumEvent) value);
                return;
            case 1:
                AlbumCollageActivity.onCollageResult(this.activity, (AlbumCollageResult) value);
                return;
            case 2:
                AlbumCollageActivity.onStatusMessage(this.activity, (String) value);
                return;
            case 3:
                AlbumCollageActivity.onStoredImage(this.activity, (StoredImage) value);
                return;
            default:
                AlbumCollageActivity.onPhotoList(this.activity, (ArrayList) value);
                return;
        }
    }
}
