/*
 * Runnable that opens the library dialog on HomeCollageDialogs. Both branches call
 * showLibraryDialog, so the action code has no effect on what runs.
 */
package com.dorrato.dgncamera.home;

public final class ViewRefreshTask implements Runnable {
    public final int action;
    public final HomeCollageDialogs controller;

    public ViewRefreshTask(HomeCollageDialogs controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                this.controller.showLibraryDialog();
                return;
            default:
                this.controller.showLibraryDialog();
                return;
        }
    }
}
