/*
 * Routes LiveData changes to one of three static ImageEditorActivity handlers, chosen by the type
 * fixed in the constructor.
 */
package com.dorrato.dgncamera.home;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

public final class ImageEditorObserver implements Observer {
    public final int type;
    public final ImageEditorActivity activity;

    public ImageEditorObserver(ImageEditorActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onChanged(Object value) {
        // Type 0 expects a RenderResult, 1 an ArrayList of filters, and any other value an
        // EditorState; a value of another class fails the cast with ClassCastException.
        switch (type) {
            case 0:
                ImageEditorActivity.onEditorStateChanged(activity, (RenderResult) value);
                break;
            case 1:
                ImageEditorActivity.onFiltersChanged(activity, (ArrayList) value);
                break;
            default:
                ImageEditorActivity.onSnapshotChanged(activity, (EditorState) value);
                break;
        }
    }
}
