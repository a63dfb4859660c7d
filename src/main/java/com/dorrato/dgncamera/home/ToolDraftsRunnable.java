package com.dorrato.dgncamera.home;

/**
 * mode 0: activity.confirm(draft)
 * other modes: activity.restore(draft)
 */
public final class ToolDraftsRunnable implements Runnable {

    public final int mode;
    public final ToolDraftsActivity activity;
    public final DraftItem draft;

    public ToolDraftsRunnable(ToolDraftsActivity activity, DraftItem entry, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.draft = entry;
    }

    @Override
    public void run() {
        // Mode 0 prepares confirmation and any other value restores the draft task.
        switch (this.mode) {
        case 0:
            this.activity.confirm(this.draft);
            break;
        default:
            this.activity.restore(this.draft);
            break;
        }
    }
}
