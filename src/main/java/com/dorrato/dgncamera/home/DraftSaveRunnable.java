/*
 * Applies a saved draft to the editor model unless the model is already released. It installs the
 * draft as history, clears the exiting flag, then posts a saved message tagged "exit" or
 * "draft_saved" depending on the flag.
 */
package com.dorrato.dgncamera.home;

public final class DraftSaveRunnable implements Runnable {
    public final boolean exit;
    public final EditHistory draft;
    public final ImageEditorModel model;
    public DraftSaveRunnable(ImageEditorModel model, EditHistory draft, boolean exit) { this.model = model; this.draft = draft; this.exit = exit; }
    @Override public final void run() {
        var model = this.model; var draft = this.draft; boolean exit = this.exit;
        if (model.released) return;
        model.history = draft; model.exiting = false;
        model.postMessage("可编辑草稿已保存", exit ? "exit" : "draft_saved");
    }
}
