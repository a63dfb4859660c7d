/*
 * Receives SDK callbacks for the welcome splash and runs each on the main thread through
 * WelcomeActivity.runOnMainForActivity. Loads go to WelcomeSplashLoadTask and shows go to
 * GdtActionRunnable. Render and load failures go to retryLoad, which runs AdFlowStep with the ad,
 * or null, and nextStep. The overlay container is fetched once, at construction. The fields
 * rendering, loadedAd, shownAd, clicked and closed are the state shared with WelcomeSplashLoadTask
 * and WelcomeSplashListener.
 */
package welvevan;

import android.util.Log;
import android.widget.FrameLayout;

import adsdk.SplashCallback;

import app.util.AdUtil;

import com.byazt.va.tc;
import com.byazt.va.v_2;
import com.dorrato.dgncamera.activity.WelcomeActivity;
import com.sigmob.sdk.base.network.AdFlowStep;

import java.util.concurrent.atomic.AtomicBoolean;

import ad.task.GdtActionRunnable;

// Load, render and failure callbacks of the welcome splash ad.
public final class WelcomeSplashAdListener implements SplashCallback {
    public final WelcomeActivity welcomeActivity;
    /**
     * Next step of the welcome sequence, handed to AdFlowStep on retry.
     */
    public final InterstitialLoader nextStep;
    public final AdItem plan;
    public final AdWaterfall listener;
    public final boolean allowSkip;
    public final OnceRunner adCache;
    public final AtomicBoolean rendering;
    public final FrameLayout splashContainer;
    public tc shownAd;
    public boolean clicked;
    public tc loadedAd;
    public boolean failed;
    /**
     * Volatile so a write on one thread is seen on others; WelcomeSplashListener.onShow ignores a
     * show once it is true.
     */
    public volatile boolean closed;

    public WelcomeSplashAdListener(WelcomeActivity welcomeActivity, InterstitialLoader nextStep, AdItem plan, AdWaterfall listener, boolean allowSkip) {
        this.adCache = new OnceRunner();
        this.rendering = new AtomicBoolean();
        this.welcomeActivity = welcomeActivity;
        this.nextStep = nextStep;
        this.plan = plan;
        this.listener = listener;
        this.allowSkip = allowSkip;
        this.splashContainer = WelcomeActivity.getSplashOverlay(welcomeActivity);
    }

    @Override
    public void onAdLoaded(tc wrapper) {
        Runnable command = new WelcomeSplashLoadTask(this, wrapper, plan, listener, allowSkip);
        WelcomeActivity.runOnMainForActivity(welcomeActivity, command);
    }

    @Override
    public void onAdShown(final tc wrapper) {
        GdtActionRunnable task = new GdtActionRunnable(4, this, wrapper);
        WelcomeActivity.runOnMainForActivity(welcomeActivity, task);
    }

    @Override
    public void onRenderFail(tc wrapper, v_2 bid) {
        Log.w("jdoe", "welcome splash render fail: " + bid.getMsg());
        // A render failure passes the failing ad; a load failure passes null.
        retryLoad(wrapper);
    }

    @Override
    public void onLoadFail(v_2 throwable) {
        Log.w("jdoe", "welcome splash load fail: " + throwable.getMsg());
        retryLoad(null);
    }

    // Ads that cannot be shown now are recorded once and released.
    public void addPendingAd(tc mediationManager) {
        // Unlike the dynamic listener, the skip condition here uses clicked rather than a closed
        // flag.
        if (rendering.get() || clicked) return;
        OnceRunner onceRunner = this.adCache;
        if (mediationManager == null) {
            return;
        }
        if (onceRunner.listeners.add(mediationManager)) {
            AdUtil.destroyWrapperMediationManager(mediationManager);
        }
    }

    public void retryLoad(tc ad) {
        AdFlowStep task = new AdFlowStep(8, this, ad, nextStep);
        WelcomeActivity.runOnMainForActivity(welcomeActivity, task);
    }
}
