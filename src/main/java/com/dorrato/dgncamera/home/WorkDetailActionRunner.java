/*
 * Maps an action number to one WorkDetailActivity call when run, so a single Runnable class can be
 * posted for each action. 0 edits the output, 1 prepares it, 2 deletes after confirmation, 3
 * finishes the activity, 4 opens the editor, 5 shows the edit-output error, and any other number
 * shows the share-unavailable message.
 */
package com.dorrato.dgncamera.home;

public final class WorkDetailActionRunner implements Runnable {
    public final int action;
    public final WorkDetailActivity activity;

    public WorkDetailActionRunner(WorkDetailActivity workDetailActivity, int action) {
        this.action = action;
        this.activity = workDetailActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                this.activity.showShareUnavailable();
                return;
            }
            case 5: {
                this.activity.showEditOutputError();
                return;
            }
            case 4: {
                this.activity.openEditor();
                return;
            }
            case 3: {
                this.activity.finish();
                return;
            }
            case 2: {
                this.activity.deleteAfterConfirm();
                return;
            }
            case 1: {
                this.activity.prepareOutput();
                return;
            }
            // Action 0 falls out of the switch into the editOutput call below.
            case 0: 
        }
        this.activity.editOutput();
    }
}
