/*
 * Receives SDK callbacks for one dynamic splash request from AdDispatcher.loadSplash and moves
 * each onto the main thread through the dispatcher's runOnMain. A load hands the ad to
 * SplashLoadTask, which decides whether to bind it, and a show runs GdtActionRunnable. Render and
 * load failures both go to retryLoad, which runs AdFlowStep with the ad, or null, and the guarded
 * continuation. The fields rendering, shownAd, loadedAd and splashClosed are the state that
 * SplashLoadTask reads and sets.
 */
package welvevan;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adsdk.SplashCallback;

import app.util.AdUtil;

import com.byazt.va.tc;
import com.byazt.va.v_2;
import com.sigmob.sdk.base.network.AdFlowStep;

import java.util.concurrent.atomic.AtomicBoolean;

import ad.task.GdtActionRunnable;
import task.GuardedRunnable;

// Load, render and failure callbacks of a dynamic splash ad.
public final class SplashAdListener implements SplashCallback {
    public final AdDispatcher dispatcher;
    /**
     * Guarded continuation from AdDispatcher.loadAd; it is passed on to AdFlowStep on retry.
     */
    public final GuardedRunnable adSlotConfig;
    public final AdStrategy plan;
    public final String pageKey;
    public final boolean autoShow;
    public final Activity activity;
    public final String triggerType;
    public final String strategyId;
    public final String slotKey;
    public final AdWaterfall waterfall;
    /**
     * Its listeners set records which ads were already released, and its running flag makes
     * SplashLoadTask park new ads here instead of binding them.
     */
    public final OnceRunner adCache;
    /**
     * Once true, SplashLoadTask ignores further loads and addPendingAd releases nothing.
     */
    public final AtomicBoolean rendering;
    public FrameLayout splashView;
    public tc shownAd;
    public boolean splashShown;
    public tc loadedAd;
    public boolean splashClosed;
    public volatile boolean destroyed;

    public SplashAdListener(AdDispatcher dispatcher, GuardedRunnable adSlotConfig, AdStrategy plan, String pageKey, boolean autoShow, Activity activity, String triggerType, String strategyId, String slotKey, AdWaterfall waterfall) {
        this.adCache = new OnceRunner();
        this.rendering = new AtomicBoolean();
        this.dispatcher = dispatcher;
        this.adSlotConfig = adSlotConfig;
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
    public void onAdLoaded(tc wrapper) {
        Runnable command = new SplashLoadTask(this, wrapper, plan, pageKey, autoShow, activity, triggerType, strategyId, slotKey, waterfall);
        dispatcher.runOnMain(command);
    }

    @Override
    public void onAdShown(final tc wrapper) {
        GdtActionRunnable task = new GdtActionRunnable(3, this, wrapper);
        dispatcher.runOnMain(task);
    }

    @Override
    public void onRenderFail(tc wrapper, v_2 bid) {
        // A render failure passes the failing ad to the retry step; a load failure has no ad and
        // passes null.
        Log.w("jdoe", "dynamic splash render fail: " + bid.getMsg());
        retryLoad(wrapper);
    }

    @Override
    public void onLoadFail(v_2 throwable) {
        Log.w("jdoe", "dynamic splash load fail: " + throwable.getMsg());
        retryLoad(null);
    }

    // Ads that cannot be shown now are recorded once and released.
    public void addPendingAd(tc mediationManager) {
        // Nothing is released after rendering starts or the splash closes, and a null ad is
        // ignored; a second call for the same ad does nothing because the set add fails.
        if (rendering.get() || splashClosed) return;
        OnceRunner onceRunner = this.adCache;
        if (mediationManager == null) {
            return;
        }
        if (onceRunner.listeners.add(mediationManager)) {
            AdUtil.destroyWrapperMediationManager(mediationManager);
        }
    }

    public void retryLoad(tc currentAd) {
        AdFlowStep task = new AdFlowStep(7, this, currentAd, adSlotConfig);
        dispatcher.runOnMain(task);
    }

    public void removeSplashView() {
        // With no splash view, the parent removal is skipped and only null is removed from
        // attachedViews.
        FrameLayout view = splashView;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
        dispatcher.attachedViews.remove(splashView);
        this.splashView = null;
    }
}
