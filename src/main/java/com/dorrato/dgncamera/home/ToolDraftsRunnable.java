/*
 * Holds one DraftItem together with ToolDraftsActivity so an action on that draft can run later.
 * Mode 0 prepares the confirmation for the draft, and any other mode restores its task through the
 * activity's static handler.
 */
package com.dorrato.dgncamera.home;

/**
 * mode 0: ToolDraftsActivity.prepareConfirm(activity, draft)
 * other modes: ToolDraftsActivity.restoreDraftTask(activity, draft)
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
        switch (this.mode) {
        case 0:
            ToolDraftsActivity.prepareConfirm(this.activity, this.draft);
            break;
        default:
            ToolDraftsActivity.restoreDraftTask(this.activity, this.draft);
            break;
        }
    }
}
