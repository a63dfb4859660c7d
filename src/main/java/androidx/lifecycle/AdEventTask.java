package androidx.lifecycle;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ad.task.GdtActionRunnable;
import ads.util.AdRevenueRecord;
import ads.util.AdRevenueReporter;
import app.risk.detect.AdEnvRiskDetector;
import app.risk.detect.RiskReport;
import app.util.AdUtil;
import com.byazt.va.tc;
import welvevan.FeedAdCallback;
import welvevan.SplashAdListener;
import welvevan.WelcomeSplashAdListener;
import welvevan.WelcomeSplashListener;

import java.util.function.Consumer;

/**
 * Runnable merged by R8 (app code in a library package). Kind 8: a dynamic splash failed to
 * show, its view is removed and the ad released. 10: sends an AdRevenueRecord. 11: the SDK
 * started for a feed ad, the ad is requested. 15: the welcome splash closed, the overlay is
 * cleared and the sequence goes on. Built from a detector and a report: hands the report to the
 * detector's listeners.
 */
public final class AdEventTask implements Runnable {
    public final Object owner;
    public final Object arg;
    public final int kind;

    public AdEventTask(Object owner, int kind) {
        this.owner = owner;
        this.arg = null;
        this.kind = kind;
    }

    public AdEventTask(AdEnvRiskDetector detector, RiskReport report) {
        this.owner = detector;
        this.arg = report;
        this.kind = -1;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8: {
                GdtActionRunnable task = (GdtActionRunnable) owner;
                SplashAdListener listener = (SplashAdListener) task.target;
                FrameLayout view = listener.splashView;
                if (view != null && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                listener.dispatcher.attachedViews.remove(view);
                AdUtil.destroyWrapperMediationManager((tc) task.arg);
                break;
            }
            case 10:
                AdRevenueReporter.sendAdRevenueRecord((AdRevenueRecord) owner);
                break;
            case 11:
                ((FeedAdCallback) owner).controller.loadAd();
                break;
            case 15: {
                WelcomeSplashAdListener listener = (WelcomeSplashAdListener) ((WelcomeSplashListener) owner).owner;
                listener.closed = true;
                listener.adCache.runOnce(() -> {
                    FrameLayout overlay = listener.splashContainer;
                    if (overlay != null) {
                        overlay.removeAllViews();
                        overlay.setVisibility(View.GONE);
                    }
                }, () -> listener.nextStep.load(null));
                break;
            }
            default: {
                AdEnvRiskDetector detector = (AdEnvRiskDetector) owner;
                for (Object callback : detector.onCallbacks) {
                    ((Consumer) callback).accept(arg);
                }
                break;
            }
        }
    }
}
