/*
 * Receives load results for the welcome interstitial and passes them to
 * WelcomeActivity.runOnMainForActivity. A loaded or ready ad posts DispatchRunnable kind 3 with
 * the host, and an error is logged and posts PlaybackRunnable kind 6. The listener carries the
 * welcome activity and the activity flag that InterstitialShowTask2 reads back through
 * DispatchRunnable.listener, along with the loader, item, waterfall and show settings.
 */
package welvevan;

import android.util.Log;

import ad.task.DispatchRunnable;
import ad.task.PlaybackRunnable;

import ad.core.AdLoadCallback;
import com.byazt.va.AdHost;
import com.dorrato.dgncamera.activity.WelcomeActivity;

public final class WelcomeInterstitialListener implements AdLoadCallback {
    public final WelcomeActivity welcomeActivity;
    public final InterstitialLoader loader;
    public final AdItem item;
    public final boolean force;
    public final AdWaterfall waterfall;
    public final boolean showRevenue;
    /**
     * When true, InterstitialShowTask2 returns before showing; volatile, so a write from one
     * thread is seen by the task on any thread.
     */
    public volatile boolean activity;
    public boolean done;

    public WelcomeInterstitialListener(WelcomeActivity welcomeActivity,
                          InterstitialLoader loader, AdItem item,
                          boolean force, AdWaterfall waterfall,
                          boolean showRevenue) {
        this.welcomeActivity = welcomeActivity;
        this.loader = loader;
        this.item = item;
        this.force = force;
        this.waterfall = waterfall;
        this.showRevenue = showRevenue;
        this.done = false;
    }

    /**
     * onAdLoaded and onAdReady post the same DispatchRunnable kind with the host, so both end in the same handling.
     */
    @Override
    public void onAdLoaded(AdHost adHost) {
        WelcomeActivity.runOnMainForActivity(welcomeActivity,
            new DispatchRunnable(3, this, adHost));
    }

    @Override
    public void onAdReady(AdHost adHost) {
        WelcomeActivity.runOnMainForActivity(welcomeActivity,
            new DispatchRunnable(3, this, adHost));
    }

    @Override
    public void onError(int code, String message) {
        Log.w("linfeng", "welcome interstitial load fail: "
            + code + ", " + message);
        WelcomeActivity.runOnMainForActivity(welcomeActivity,
            new PlaybackRunnable(this, 6));
    }
}
