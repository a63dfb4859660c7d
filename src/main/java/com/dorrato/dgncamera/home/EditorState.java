/*
 * Copies an ImageEditorModel's history position, image presence, sizes and message fields into
 * final fields when it is built. This gives the editor a single read-only view of its current
 * state.
 */
package com.dorrato.dgncamera.home;

public final class EditorState {
    public final EditState state;
    public final StoredImage exported;
    public final long changedAt;
    public final boolean restoring, hasImage;
    public final boolean undoable, redoable, modified;
    public final int width, height;
    public final String message, event;

    /**
     * Snapshot of the editor model at construction: restoring reads exiting, and hasImage is true
     * when a bitmap is loaded.
     */
    public EditorState(ImageEditorModel model) {
        this.state = model.history.current();
        this.restoring = model.exiting;
        this.hasImage = model.bitmap != null;
        this.undoable =
            model.history.index > 0;
        // Redo is possible while the index is below the last slot: with 3 states, index 1 is
        // redoable and index 2 is not.
        this.redoable =
            model.history.index
                < model.history.states
                    .size() - 1;
        // Compares the current state's JSON text with the saved string, so any difference in
        // serialization counts as modified.
        this.modified =
            !model.history
                .current()
                .toJsonString()
                .equals(model.history.saved);
        this.width = model.previewSize;
        this.height = model.targetSize;
        this.changedAt = model.messageSerial;
        this.message = model.message;
        this.event = model.messageKind;
        this.exported = model.renderTask;
    }
}
