/*
 * Decides how the welcome screen proceeds. In mode 0, a live activity with ads enabled initializes
 * the ad SDK and starts the welcome ad sequence. If the sequence cannot start yet, the SDK is
 * started first and this work is deferred. With ads disabled or a failed SDK init, it navigates
 * straight on. Every other mode clears the ad-sequence flag and navigates.
 */
package welvevan;

import android.content.Context;
import android.util.Log;

import ad.task.PlaybackRunnable;

import app.ads.AdSdkHolder;
import app.util.AdUtil;

import com.dorrato.dgncamera.activity.WelcomeActivity;

public final class WelcomeStepTask implements Runnable {

    public final int mode;
    public final WelcomeActivity activity;

    public WelcomeStepTask(WelcomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                WelcomeActivity a = activity;
                // A finishing or destroyed activity skips both ads and navigation.
                if (a.isFinishing() || a.isDestroyed()) {
                    return;
                }

                boolean canShowAd = AdUtil.isAdEnabled(a);
                Log.i("AppLog", "canShowAd: " + canShowAd);
                if (canShowAd) {
                    Context appContext = a.getApplicationContext();
                    boolean sdkInitialized = AdSdkHolder.init(appContext);
                    // A failed SDK init skips the ad sequence and goes straight to
                    // goToCalculatorForActivity.
                    if (!sdkInitialized) {
                        WelcomeActivity.goToCalculatorForActivity(a);
                        return;
                    }
                    boolean started = WelcomeActivity.startWelcomeAdSequenceForActivity(a);
                    if (!started) {
                        // When the sequence does not start, a PlaybackRunnable mode 5 wrapping
                        // this task is handed to startAdSdkThenRunForActivity to run once the SDK
                        // has started.
                        PlaybackRunnable sourceActivity = new PlaybackRunnable(this, 5);
                        WelcomeActivity.startAdSdkThenRunForActivity(a, sourceActivity);
                    }
                } else {
                    WelcomeActivity.goToCalculatorForActivity(a);
                }
                break;
            }
            default: {
                WelcomeActivity a = activity;
                WelcomeActivity.clearAdSequenceRunning(a);
                WelcomeActivity.goToCalculatorForActivity(a);
                break;
            }
        }
    }
}
