/*
 * Consumer that applies one edit to the object it receives, with mode choosing both the edit and
 * what target holds. Modes 0 to 2 change a CollageConfig using an EditText, an
 * AlbumCollageActivity or a SeekBar. Mode 3 hands an EditState to
 * ImageEditorActivity.applyPreviewEdit, and any other mode appends target, an AnnotationLayer, to
 * the EditState's layers.
 */
package com.dorrato.dgncamera.home;

import android.widget.EditText;
import android.widget.SeekBar;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final int mode; public final Object target;
    public ResultConsumer(Object ui, int slot) {mode = slot; target = ui;}

    @Override public void accept(Object result) {
        Object resource = target;
        switch (mode) {
            // The header dialog's "use title": the typed title is shown as the header.
            case 0: ((CollageConfig) result).title = ((EditText) resource).getText().toString();
                ((CollageConfig) result).header = true;
                break;
            // Centres the framing of the selected photo.
            case 1: ((CollageConfig) result).items.get(((AlbumCollageActivity) resource).index()).x = .5f;
                ((CollageConfig) result).items.get(((AlbumCollageActivity) resource).index()).y = .5f;
               break;
            case 2:
                ((CollageConfig) result).gap = ((SeekBar) resource).getProgress();
                break;

            case 3: ImageEditorActivity.applyPreviewEdit((ImageEditorActivity) resource, (EditState) result);
                break;

            default:
                ((EditState) result).layers.add((AnnotationLayer)resource);
        }
    }
}
