package com.dorrato.dgncamera.home;

import android.widget.EditText;
import android.widget.SeekBar;

import java.util.function.Consumer;

/**
 * Mode picks the callback; target and result are cast per mode, so a mismatched pair throws
 * ClassCastException.
 */
public final class ResultConsumer implements Consumer {
    public final int mode; public final Object target;
    public ResultConsumer(Object ui, int slot) {mode = slot; target = ui;}

    @Override public void accept(Object result) {
        Object resource = target;
        switch (mode) {
            case 0: AlbumCollageActivity.applyHeaderTitle((EditText)resource, (AlbumSnapshot)result);
                break;
            case 1: AlbumCollageActivity.resetCropCenter((AlbumCollageActivity) resource, (AlbumSnapshot) result);
               break;
            case 2:
                ((AlbumSnapshot) result).gap = ((SeekBar) resource).getProgress();
                break;

            case 3: ImageEditorActivity.applyPreviewEdit((ImageEditorActivity) resource, (EditParams) result);
                break;

            // Adds the target annotation layer to the params' layer list.
            default:
                ((EditParams) result).layers.add((AnnotationLayer)resource);
        }
    }
}
