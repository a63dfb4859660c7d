package com.dorrato.dgncamera.home;

/**
 * Runs one WorkDetailActivity action chosen by code. Negative codes and codes above 5 go to
 * onWorkUnavailable.
 */
public final class WorkDetailActionRunner implements Runnable {
    public final int action;
    public final WorkDetailActivity activity;

    public WorkDetailActionRunner(WorkDetailActivity workDetailActivity, int n2) {
        this.action = n2;
        this.activity = workDetailActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            default: {
                WorkDetailActivity.onWorkUnavailable(this.activity);
                return;
            }
            case 5: {
                WorkDetailActivity.onEditOutputFailed(this.activity);
                return;
            }
            case 4: {
                WorkDetailActivity.onEditOutputReady(this.activity);
                return;
            }
            case 3: {
                this.activity.finish();
                return;
            }
            case 2: {
                WorkDetailActivity.onDeleteConfirmed(this.activity);
                return;
            }
            case 1: {
                WorkDetailActivity.prepareOutputEdit(this.activity);
                return;
            }
            // Code 0 leaves the switch and starts the output edit.
            case 0: 
        }
        WorkDetailActivity.startEditOutput(this.activity);
    }
}
