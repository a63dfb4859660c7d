/*
 * Runs on the main thread after a welcome splash load and ignores, parks, retries or binds the ad,
 * in the same way as SplashLoadTask. Here loadedAd marks the bound ad and shownAd marks the ad for
 * the clicked case. Binding attaches a WelcomeSplashListener with the ad item, the waterfall and
 * the skip flag.
 */
package welvevan;

import com.byazt.va.tc;

import download.DownloadStatusListener;

import app.ads.AdSdkHolder;

// Binds a loaded welcome splash ad to its show callback on the main thread.
public final class WelcomeSplashLoadTask implements Runnable {
    public final WelcomeSplashAdListener listener;
    public final tc splashAd;
    public final AdItem adItem;
    public final AdWaterfall plan;
    public final boolean allowSkip;

    public WelcomeSplashLoadTask(WelcomeSplashAdListener listener, tc splashAd, AdItem adItem, AdWaterfall plan, boolean allowSkip) {
        this.listener = listener;
        this.splashAd = splashAd;
        this.adItem = adItem;
        this.plan = plan;
        this.allowSkip = allowSkip;
    }

    @Override
    public void run() {
        WelcomeSplashAdListener listener = this.listener;
        tc currentSplashAd = this.splashAd;
        AdItem adItem = this.adItem;
        AdWaterfall plan = this.plan;
        boolean allowSkip = this.allowSkip;
        // Ignored once rendering has started, or when this ad is already bound.
        if (listener.rendering.get() || listener.loadedAd == currentSplashAd) {
            return;
        }
        // Only when clicked is set and this ad is the stored shownAd does it skip parking and the
        // activity checks.
        boolean shouldShowImmediately = listener.clicked && currentSplashAd == listener.shownAd;
        if (listener.adCache.running && !shouldShowImmediately) {
            listener.addPendingAd(currentSplashAd);
            return;
        }

        // A finishing or destroyed welcome activity, or a rejected appId, hands the ad to
        // retryLoad instead of binding it.
        if (!shouldShowImmediately && (listener.welcomeActivity.isFinishing()
                || listener.welcomeActivity.isDestroyed()
                || !AdSdkHolder.isSameAppId(listener.welcomeActivity, adItem.appId))) {
            listener.retryLoad(currentSplashAd);
            return;
        }

        listener.loadedAd = currentSplashAd;
        currentSplashAd.setSplashAdListener(new WelcomeSplashListener(listener, adItem, plan, allowSkip));
        // A DownloadStatusListener is added only for interaction type 4.
        if (currentSplashAd.getInteractionType() == 4) {
            currentSplashAd.setDownloadListener(new DownloadStatusListener(12));
        }
    }
}
