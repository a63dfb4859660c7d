package com.dorrato.dgncamera.home;

/**
 * The editor screen as the preview's crop listener: finished crop and layer gestures are
 * committed through ImageEditorActivity.submitEdit.
 */
public final class EditorHost implements HomeMarker {
    public final ImageEditorActivity activity;

    public EditorHost(ImageEditorActivity activity) {
        this.activity = activity;
    }
}
