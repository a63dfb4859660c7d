/*
 * Runnable that calls one static WelcomeActivity step on the captured activity, chosen by mode: 0
 * advanceProgressTo76, 1 initIfResumed, 2 loadIpAndAdConfig.
 */
package welvevan;

import com.dorrato.dgncamera.activity.WelcomeActivity;

public final class WelcomeActionTask implements Runnable {

    public final int mode;
    public final WelcomeActivity activity;

    public WelcomeActionTask(WelcomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                WelcomeActivity.advanceProgressTo76(activity);
                break;
            case 1:
                WelcomeActivity.initIfResumed(activity);
                break;
            case 2:
                WelcomeActivity.loadIpAndAdConfig(activity);
                break;
            default:
                // Any other mode value, including negatives, lands here.
                WelcomeActivity.continueLoadOnceForActivity(activity);
                break;
        }
    }
}
