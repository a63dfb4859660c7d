package com.dorrato.dgncamera.home;

/**
 * Kind 0 runs the action through performPlain. Any other kind hands it to postRunnable.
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
                    ToolPageActivity.performPlain(activity, action);
                    return;
            }

        default:
            {
                    ToolPageActivity.postRunnable(activity, action);
                    return;
            }
        }
    }

}
