package com.dorrato.dgncamera.home;

import androidx.lifecycle.Observer;

import java.util.ArrayList;

/**
 * type selects the handler: 0 is render results, 1 is filter lists, anything else is snapshots.
 * value is cast unchecked, so a mismatched type throws ClassCastException.
 */
public final class ImageEditorObserver implements Observer {
    public final int type;
    public final ImageEditorActivity activity;

    public ImageEditorObserver(ImageEditorActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void onChanged(Object value) {
        switch (type) {
            case 0:
                // A rendered preview; the same rule as the screen's own result observer.
                RenderResult result = (RenderResult) value;
                activity.preview.editorSession = result;
                activity.preview.bitmap = activity.model.bitmap;
                if (!activity.preview.editing) activity.preview.dragRect = null;
                activity.preview.invalidate();
                activity.preview.setEnabled(activity.snapshot != null && !activity.snapshot.restoring
                    && (activity.preview.editing || result.params.toJsonString().equals(activity.state.toJsonString()))
                    && result.flag == (activity.tab == 2));
                break;
            case 1:
                activity.showThumbnails((ArrayList) value);
                break;
            default:
                activity.showState((EditorState) value);
                break;
        }
    }
}
