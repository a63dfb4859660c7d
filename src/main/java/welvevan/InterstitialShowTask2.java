/*
 * Shows a welcome-screen interstitial once per draft and records its revenue. It reaches the
 * WelcomeInterstitialListener through the draft's saved DispatchRunnable and stops if that
 * listener's activity flag is set or its activity is destroyed. In force mode it also stops when
 * the draft's dir flag is set. A compare-and-set on the draft's context flag lets only the first
 * run go on; that run raises the activity's active-interstitial count, passes the revenue read
 * from the ad host to the welcome revenue handling, and, when not forced, calls loader.load with
 * the callback.
 */
package welvevan;

import android.util.Log;

import ad.task.DispatchRunnable;

import com.byazt.va.AdHost;
import com.dorrato.dgncamera.activity.WelcomeActivity;
import com.dorrato.dgncamera.home.WorkDraft;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InterstitialShowTask2 implements Runnable {

    public final WorkDraft workDraft;
    public final boolean force;
    public final AdHost adHost;
    public final AdItem item;
    public final AdWaterfall waterfall;
    public final boolean showRevenue;
    public final InterstitialLoader loader;
    public final AlbumSnapshot callback;

    public InterstitialShowTask2(WorkDraft workDraft, boolean force, AdHost adHost, AdItem item,
                         AdWaterfall waterfall, boolean showRevenue, InterstitialLoader loader,
                         AlbumSnapshot callback) {
        this.workDraft = workDraft;
        this.force = force;
        this.adHost = adHost;
        this.item = item;
        this.waterfall = waterfall;
        this.showRevenue = showRevenue;
        this.loader = loader;
        this.callback = callback;
    }

    @Override
    public void run() {
        final WorkDraft draft = workDraft;
        final boolean force = this.force;
        final AdHost adHost = this.adHost;
        final AdItem item = this.item;
        final AdWaterfall waterfall = this.waterfall;
        final boolean showRevenue = this.showRevenue;
        final InterstitialLoader loader = this.loader;
        final AlbumSnapshot callback = this.callback;
        // When the listener's activity flag is true, nothing is counted or reported.
        if (((WelcomeInterstitialListener) ((DispatchRunnable) draft
            .saved).listener)
            .activity
                || ((WelcomeInterstitialListener) ((DispatchRunnable) draft
                    .saved).listener)
                    .welcomeActivity.isDestroyed()) {
            return;
        }

        if (force && ((AtomicBoolean) draft.dir).get()) {
            return;
        }

        // Only the first run flips this flag; any later run for the same draft returns here, so
        // the count and revenue are recorded once.
        if (!((AtomicBoolean) draft.context).compareAndSet(false, true)) {
            return;
        }
        {
            WelcomeActivity activity = ((WelcomeInterstitialListener) ((DispatchRunnable) draft
                .saved).listener)
                    .welcomeActivity;
            WelcomeActivity.setActiveWelcomeInterstitials(activity,
                WelcomeActivity.getActiveWelcomeInterstitials(activity) + 1
            );
            Log.i("linfeng", "welcome interstitial show");
            WelcomeActivity activity2 = ((WelcomeInterstitialListener) ((DispatchRunnable) draft
                .saved).listener)
                    .welcomeActivity;
            WelcomeActivity.handleWelcomeRevenueForActivity(
                activity2, WelcomeActivity.readRevenueFromMediation(activity2, adHost),
                item, waterfall, showRevenue
            );
            if (!force) {
                loader.load(callback);
            }
        }
    }
}
