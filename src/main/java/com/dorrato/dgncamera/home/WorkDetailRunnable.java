/*
 * Defers one use of an Intent on a WorkDetailActivity: action 0 starts it as an activity, and any
 * other action passes it to showShareChooser.
 */
package com.dorrato.dgncamera.home;

import android.content.Intent;

public final class WorkDetailRunnable implements Runnable {
    public final int action;
    public final WorkDetailActivity activity;
    public final Intent intent;

    public WorkDetailRunnable(WorkDetailActivity workDetailActivity, Intent intent, int action) {
        this.action = action;
        this.activity = workDetailActivity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.startActivity(this.intent);
                return;
            default:
                this.activity.showShareChooser(this.intent);
                return;
        }
    }
}
