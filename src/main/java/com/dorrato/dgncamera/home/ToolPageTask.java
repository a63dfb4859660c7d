package com.dorrato.dgncamera.home;

/**
 * Kind 0 hands the action to post(). Any other kind runs it unless the page is finishing or destroyed.
 */
public final class ToolPageTask implements Runnable {

    public final int kind;

    public final ToolPageActivity activity;

    public final Runnable action;

    public ToolPageTask(ToolPageActivity activity, Runnable action, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void run() {

        switch (kind) {
            case 0:
            {
                    activity.post(action);
                    return;
            }

        default:
            {
                    if (!activity.isFinishing() && !activity.isDestroyed()) action.run();
                    return;
            }
        }
    }

}
