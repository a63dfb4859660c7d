package splash;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import adsdk.SplashInteractionListener;
import com.byazt.va.tc;
import com.dorrato.dgncamera.activity.WelcomeActivity;
import welvevan.AdDispatcher;
import welvevan.AdStrategy;
import welvevan.AdWaterfall;
import welvevan.SplashAdListener;

/**
 * Show callback of a page (dynamic) splash ad: the show reports its revenue, the close removes the
 * splash view and lets the flow go on.
 */
public final class SplashShowCallback implements SplashInteractionListener {
    public SplashAdListener listener;
    /** slot key of the step */
    public String pageKey;
    /** true for an extra ad unlocked by revenue */
    public boolean autoShow;
    public Activity activity;
    public AdStrategy plan;
    /** ad type */
    public String triggerType;
    /** code id */
    public String strategyId;
    /** slot name */
    public String slotKey;
    public AdWaterfall waterfall;

    @Override
    public void onClick() {
        Log.i("jdoe", "dynamic splash click");
    }

    @Override
    public void onShow(tc ad) {
        if (listener.splashClosed || !listener.rendering.compareAndSet(false, true)) {
            return;
        }
        Log.i("jdoe", "dynamic splash show");
        AdDispatcher.requestAd(listener.dispatcher, activity,
                ad.getMediationManager() == null ? null : WelcomeActivity.readEcpm(ad.getMediationManager().getShowEcpm()),
                plan, triggerType, strategyId, slotKey, waterfall, autoShow);
    }

    @Override
    public void onClose(int type) {
        Log.i("jdoe", "dynamic splash close: " + type);
        listener.dispatcher.runOnMain(() -> {
            listener.splashClosed = true;
            FrameLayout view = listener.splashView;
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            listener.dispatcher.attachedViews.remove(view);
            listener.adSlotConfig.run();
        });
    }
}
