/*
 * Runs on the main thread after a splash load and decides what happens to the loaded ad: ignore
 * it, park it in the listener's OnceRunner, retry, or bind it. Binding records the ad as the
 * listener's shownAd and sets a SplashShowCallback that carries the page, plan, trigger, strategy
 * and waterfall context. Later show and close events can then report revenue and continue the
 * dispatcher's flow.
 */
package welvevan;

import android.app.Activity;

import com.byazt.va.tc;

import app.ads.AdSdkHolder;
import splash.SplashShowCallback;

// Binds a loaded dynamic splash ad to its show callback on the main thread.
public final class SplashLoadTask implements Runnable {
    public final SplashAdListener listener;
    public final tc splashAd;
    public final AdStrategy plan;
    public final String pageKey;
    public final boolean autoShow;
    public final Activity activity;
    public final String triggerType;
    public final String strategyId;
    public final String slotKey;
    public final AdWaterfall waterfall;

    public SplashLoadTask(SplashAdListener listener, tc splashAd, AdStrategy plan, String pageKey, boolean autoShow, Activity activity, String triggerType, String strategyId, String slotKey, AdWaterfall waterfall) {
        this.listener = listener;
        this.splashAd = splashAd;
        this.plan = plan;
        this.pageKey = pageKey;
        this.autoShow = autoShow;
        this.activity = activity;
        this.triggerType = triggerType;
        this.strategyId = strategyId;
        this.slotKey = slotKey;
        this.waterfall = waterfall;
    }

    @Override
    public void run() {
        SplashAdListener listener = this.listener;
        tc currentSplashAd = this.splashAd;
        AdStrategy plan = this.plan;
        String pageKey = this.pageKey;
        boolean autoShow = this.autoShow;
        Activity activity = this.activity;
        String triggerType = this.triggerType;
        String strategyId = this.strategyId;
        String slotKey = this.slotKey;
        AdWaterfall waterfall = this.waterfall;
        // Ignored once any splash has started rendering, or when this same ad was already bound,
        // so repeated load callbacks do nothing.
        if (listener.rendering.get() || listener.shownAd == currentSplashAd) {
            return;
        }
        // The one case that skips parking and the checks below is a closed splash whose stored
        // loadedAd is this same ad.
        boolean shouldShowImmediately = listener.splashClosed && currentSplashAd == listener.loadedAd;
        if (listener.adCache.running && !shouldShowImmediately) {
            listener.addPendingAd(currentSplashAd);
            return;
        }

        if (!shouldShowImmediately) {
            AdDispatcher dispatcher = listener.dispatcher;
            // For normal binds, a destroyed dispatcher or a rejected appId hands the ad to
            // retryLoad instead.
            if (dispatcher.destroyed
                    || !AdSdkHolder.isSameAppId(dispatcher.activity, plan.appId)) {
                listener.retryLoad(currentSplashAd);
                return;
            }
        }

        // Marking the ad before the callback is set makes a repeat of this task return at the
        // first check.
        listener.shownAd = currentSplashAd;
        SplashShowCallback showCallback = new SplashShowCallback();
        showCallback.listener = listener;
        showCallback.pageKey = pageKey;
        showCallback.autoShow = autoShow;
        showCallback.activity = activity;
        showCallback.plan = plan;
        showCallback.triggerType = triggerType;
        showCallback.strategyId = strategyId;
        showCallback.slotKey = slotKey;
        showCallback.waterfall = waterfall;
        currentSplashAd.setSplashAdListener(showCallback);
    }
}
