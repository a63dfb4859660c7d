package com.dorrato.dgncamera.home;

public final class EditorState {
    public final EditParams frame;
    public final StoredImage transform;
    public final long stamp;
    public final boolean hasLogo, hasSignature;
    public final boolean hasPrevious, hasNext, modified;
    public final int columns, rows;
    public final String name, path;

    /**
     * Snapshot of the editor model at construction. Field names do not match their sources:
     * hasLogo reads exiting, and hasSignature is true when a bitmap is loaded.
     */
    public EditorState(ImageEditorModel model) {
        this.frame = model.history.current();
        this.hasLogo = model.exiting;
        this.hasSignature = model.bitmap != null;
        this.hasPrevious =
            model.history.index > 0;
        this.hasNext =
            model.history.index
                < model.history.states
                    .size() - 1;
        // Unsaved changes are detected by comparing the current state's JSON text with the saved
        // JSON text.
        this.modified =
            !model.history
                .current()
                .toJsonString()
                .equals(model.history.saved);
        this.columns = model.historyIndex;
        this.rows = model.targetSize;
        this.stamp = model.messageSerial;
        this.name = model.message;
        this.path = model.messageKind;
        this.transform = model.renderTask;
    }
}
