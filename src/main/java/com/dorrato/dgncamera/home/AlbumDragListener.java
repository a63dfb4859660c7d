/*
 * Drag listener that hands each drag event, with the list, tag and callbacks fixed at
 * construction, to the album collage or the GIF maker. The static handler's boolean is returned
 * unchanged as the drag result.
 */
package com.dorrato.dgncamera.home;

import android.view.DragEvent;
import android.view.View;

import java.util.ArrayList;

public final class AlbumDragListener implements View.OnDragListener {
    // 0 forwards to the album collage, anything else to the GIF maker.
    public final int action;
    public final ArrayList items;
    public final String tag;
    public final Runnable[] callbacks;

    /**
     * The list and array are kept by reference, so later changes by the caller are seen by the
     * handlers.
     */
    public AlbumDragListener(ArrayList arrayList, String str, Runnable[] runnableArr, int action) {
        this.action = action;
        items = arrayList;
        tag = str;
        callbacks = runnableArr;
    }

    @Override
    public final boolean onDrag(View view, DragEvent dragEvent) {
        switch (action) {
            case 0:
                String str = tag;
                return AlbumCollageActivity.onPhotoDragEvent(items, str, callbacks, view, dragEvent);
            default:
                String str2 = tag;
                return GifMakerActivity.onDropFrame(items, str2, callbacks, view, dragEvent);
        }
    }
}
