/*
 * Routes the welcome screen onward after a resource load, using the activity and success runnable
 * stored in the ResourceLoader. Mode 0 continues only if the activity is still alive. It runs
 * onSuccess when ads are enabled, and otherwise clears the ad-sequence flag and navigates away.
 * Every other mode clears the flag and navigates unconditionally.
 */
package welvevan;

import app.adapter.ResourceLoader;
import app.util.AdUtil;

import com.dorrato.dgncamera.activity.WelcomeActivity;

public final class WelcomeFinishTask implements Runnable {

    public final int mode;
    public final ResourceLoader holder;

    public WelcomeFinishTask(ResourceLoader holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                ResourceLoader holder = this.holder;
                WelcomeActivity a = (WelcomeActivity) holder.activity;
                // A finishing or destroyed activity ends the task with no navigation and no
                // callback.
                if (a.isFinishing() || a.isDestroyed()) {
                    return;
                }

                boolean canShowAd = AdUtil.isAdEnabled(a);
                if (!canShowAd) {
                    WelcomeActivity.clearAdSequenceRunning(a);
                    WelcomeActivity.goToCalculatorForActivity(a);
                } else {
                    // holder.onSuccess must hold a Runnable, or this cast throws.
                    Runnable onContinueAction = (Runnable) holder.onSuccess;
                    onContinueAction.run();
                }
                break;
            }
            default: {
                // Unlike mode 0, this path does not check whether the activity is finishing or
                // destroyed.
                WelcomeActivity a = (WelcomeActivity) holder.activity;
                WelcomeActivity.clearAdSequenceRunning(a);
                WelcomeActivity.goToCalculatorForActivity(a);
                break;
            }
        }
    }
}
