/*
 * Drives one feed ad into a host FrameLayout on the home screen. attach and setEnabled call
 * tryShow, which either re-mounts an ad already showing through refreshAd or posts a FeedAdTask
 * that resolves slot config and calls loadAd. loadAd sends one SDK request, and its FeedAdCallback
 * stores the ad in adHolder and renders it. Revenue is reported at most once per ad through
 * reportRevenueIfShown. abort is the teardown used on failure, timeout and destroy: it cancels the
 * 15-second timeout, destroys the ad and resets the show and revenue flags.
 */
package welvevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.util.AdRevenueRecord;
import app.ads.AdSdkHolder;
import app.editor.draft.DraftStore;
import app.util.AdUtil;
import common.CommonUtils;

import com.dorrato.dgncamera.home.HomeActivity;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONObject;

/** 首页信息流广告控制器 */
public final class FeedAdController {

    public final Activity activity;
    public final Handler handler;
    /**
     * Chooses where tryShow posts the load task (the main handler or the container's queue) and
     * whether loadAd requests a height of 0 or 250 dp.
     */
    public final boolean useMainHandler;
    /**
     * Used as the request width in dp only when fixedWidth is set; otherwise loadAd measures the
     * container.
     */
    public float width;
    /**
     * Also lets FeedAdTask load while disabled or before a container is attached.
     */
    public boolean fixedWidth;
    /**
     * Holds the SDK app id copied from AdSdkHolder.appId, not a slot code; isSameAppId compares
     * against it to detect a changed app id.
     */
    public String adUnitId;
    public String slotId;
    public String slotName;
    /**
     * Action 1 task, posted 15 seconds after a load starts and removed in abort, so it cannot fire
     * after teardown.
     */
    public final FeedAdTask timeoutTask;
    public boolean enabled;
    public boolean destroyed;

    public FrameLayout container;
    /**
     * When set, abort hides its second view if its first is the activity's current exit dialog and
     * that dialog is showing.
     */
    public DraftStore dialogHolder;
    public u2.r0 adHolder;
    public boolean loading;
    public boolean closed;
    public boolean showing;
    /**
     * Must be set for reportRevenueIfShown to report; it is cleared once the report is sent or the
     * ad is aborted.
     */
    public boolean pendingRevenue;
    /**
     * Guards against reporting the same ad twice; while it is set, a failed ads-enabled check
     * skips abort, so an ad whose revenue was already reported stays mounted.
     */
    public volatile boolean revenueSent;

    public FeedAdController(HomeActivity activity, boolean useMainHandler) {
        this.handler = new Handler(Looper.getMainLooper());
        // These start non-null because slotId.equals in refreshAd can run before any load.
        this.adUnitId = "";
        this.slotId = "";
        this.slotName = "";
        this.timeoutTask = new FeedAdTask(this, 1);
        this.activity = activity;
        this.useMainHandler = useMainHandler;
    }

    public boolean isAlive() {
        return !destroyed && !activity.isFinishing() && !activity.isDestroyed()
            && AdUtil.isAdEnabled(activity);
    }

    /** 已加载的广告视图挂载到当前容器 */
    public void refreshAd() {
        // Any of these means there is nothing valid to mount, so the container is only emptied and
        // the ad instance is kept.
        if (!enabled || destroyed || activity.isFinishing()
            || activity.isDestroyed() || container == null || adHolder == null || closed) {
            clearContainer();
            return;
        }
        if (!AdUtil.isAdEnabled(activity)) {
            if (!revenueSent) abort("\u4fe1\u606f\u6d41\u6302\u8f7d\u524d\u51c6\u5165\u5df2\u5931\u6548");
            return;
        }
        // If the SDK app id or the configured slot has changed since loading, the loaded ad no
        // longer matches, so it is hidden without being destroyed.
        if (!AdSdkHolder.isSameAppId(activity, adUnitId)) {
            clearContainer();
            return;
        }
        JSONObject config = CommonUtils.getSlotObject(AdUtil.loadAdConfig(activity));
        if (!slotId.equals(config == null ? "" : config.optString("slotId"))) {
            clearContainer();
            return;
        }
        try {
            View adView = adHolder.getAdView();
            if (adView == null) {
                abort("\u4fe1\u606f\u6d41\u89c6\u56fe\u4e3a\u7a7a");
                return;
            }
            // A view can have only one parent, so it is detached from any other group before being
            // added; when it already sits in this container nothing is re-added.
            if (adView.getParent() != container) {
                if (adView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                container.removeAllViews();
                container.addView(adView);
            }
            container.setVisibility(View.VISIBLE);
            // If the container is not shown yet, pendingRevenue stays set and action 2 is posted
            // to the container's queue to retry once later.
            reportRevenueIfShown();
            if (pendingRevenue) container.post(new FeedAdTask(this, 2));
        } catch (RuntimeException e) {
            abort("\u4fe1\u606f\u6d41\u6302\u8f7d\u5931\u8d25\uff1a" + e.getClass().getSimpleName());
        }
    }

    /**
     * The flags are set before abort and the container is dropped after it, so abort's
     * clearContainer still empties the old container.
     */
    public void onDestroy() {
        destroyed = true;
        enabled = false;
        abort("\u9875\u9762\u89c6\u56fe\u9500\u6bc1\uff0c\u91ca\u653e\u4fe1\u606f\u6d41");
        container = null;
    }

    /** 释放广告实例并隐藏容器 */
    public void abort(String reason) {
        handler.removeCallbacks(timeoutTask);
        // While closed is set, tryShow only clears the container, FeedAdTask action 0 returns, and
        // loadAd aborts again.
        closed = true;
        clearContainer();
        if (adHolder != null) {
            adHolder.destroy();
            adHolder = null;
        }
        showing = false;
        revenueSent = false;
        pendingRevenue = false;
        if (dialogHolder != null && ((HomeActivity) dialogHolder.third).exitDialog
            == dialogHolder.first && ((Dialog) dialogHolder.first).isShowing()) {
            ((FrameLayout) dialogHolder.second).setVisibility(View.GONE);
        }
        Log.i("FeedAdController", reason);
    }

    public void clearContainer() {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public void tryShow() {
        if (container == null) return;
        if (!enabled || closed || destroyed || activity.isFinishing()
            || activity.isDestroyed()) {
            clearContainer();
            return;
        }
        if (!AdUtil.isAdEnabled(activity)) {
            if (!revenueSent) abort("\u4fe1\u606f\u6d41\u51c6\u5165\u5df2\u5931\u6548");
            return;
        }
        // An ad already on screen is re-mounted instead of loading a new one.
        if (showing) {
            refreshAd();
            return;
        }
        // Empties the container before requesting, then defers the load task so it runs after the
        // current call returns.
        clearContainer();
        if (useMainHandler) handler.post(new FeedAdTask(this, 0));
        else container.post(new FeedAdTask(this, 0));
    }

    /** 读取展示的 ecpm 并在后台线程上报收益 */
    public void reportRevenue(u2.r0 ad,
                               String unitId,
                               String slotId,
                               String slotName) {
        try {
            ad.mediation.EcpmInfo info = ad.getMediationManager() == null ? null
                : ad.getMediationManager().getShowEcpm();
            if (info == null) return;
            BigDecimal ecpm = new BigDecimal(info.getEcpm());
            // Moves the decimal point five places left, so an eCPM of 1234 becomes a revenue of
            // 0.01234.
            BigDecimal revenue = ecpm.movePointLeft(5);
            AdRevenueRecord record = new AdRevenueRecord();
            // As on the page-ad path: the app id is the adSlotId, the slot's code id the adunitId.
            record.adSlotId = unitId;
            record.adunitId = slotId;
            record.adunitName = slotName;
            record.ecpm = ecpm;
            record.revenue = revenue;
            // ip and oaid come from the ad_config preferences and stay null when absent.
            record.ip = activity == null ? null : activity.getSharedPreferences(
                "ad_config", Context.MODE_PRIVATE).getString("ip", null);
            record.oaid = activity == null ? null : activity.getSharedPreferences(
                "ad_config", Context.MODE_PRIVATE).getString("oaid", null);
            record.timestamp = String.valueOf(System.currentTimeMillis());
            // The record is handed to a new thread, so the report does not run on the caller's
            // thread.
            new Thread(new androidx.lifecycle.AdEventTask(record, 10), "feed-revenue").start();
        } catch (RuntimeException e) {
            Log.w("FeedAdController", "\u4fe1\u606f\u6d41\u6536\u76ca\u8bfb\u53d6\u5931\u8d25", e);
        }
    }

    /** 容器可见后上报一次收益 */
    public void reportRevenueIfShown() {
        if (!pendingRevenue || revenueSent || adHolder == null || container == null
            || !container.isShown()) return;
        // Both flags flip before reporting, so a repeated call or a posted retry cannot report the
        // same ad twice.
        pendingRevenue = false;
        revenueSent = true;
        reportRevenue(adHolder, adUnitId, slotId, slotName);
    }

    public void loadAd() {
        if (!isAlive() || closed || !AdSdkHolder.isSameAppId(activity, adUnitId)) {
            abort("\u4fe1\u606f\u6d41\u914d\u7f6e\u5df2\u5931\u6548");
            return;
        }
        try {
            // Falls back to the parent's inner width when the container has no width yet.
            int containerWidthPx = container == null ? 0 : container.getWidth();
            if (containerWidthPx <= 0 && container != null
                && container.getParent() instanceof View) {
                View parentView = (View) container.getParent();
                containerWidthPx = parentView.getWidth() - parentView.getPaddingLeft()
                    - parentView.getPaddingRight();
            }
            float density = activity.getResources().getDisplayMetrics().density;
            // Width in dp: fixedWidth uses width; otherwise container pixels over density, e.g.
            // 1080 px at density 3 gives 360; otherwise screen width less 40 dp, e.g. 1080 px at
            // density 3 gives 320.
            float widthDp = fixedWidth ? width : containerWidthPx > 0
                ? containerWidthPx / density
                : activity.getResources().getDisplayMetrics().widthPixels / density - 40;
            adsdk.AdLoadType size = adsdk.AdLoadType.UNKNOWN;
            String codeId = slotId;
            // At least 1 dp is sent, even when every measure above is zero.
            float acceptedWidth = Math.max(1.0F, widthDp);
            float acceptedHeight = useMainHandler ? 0.0F : 250.0F;
            HashMap map = new HashMap<>();
            extras.AdLoadExtra adLogo = new extras.AdLoadExtra();
            adLogo.extras = map;
            adLogo.title = "";
            adLogo.width = 80.0F;
            adLogo.height = 80.0F;
            adsdk.AdRequest request = new adsdk.AdRequest();
            request.codeId = codeId;
            // One ad is requested, and FeedAdCallback uses only the first in the list.
            request.adCount = 1;
            request.allowDownload = true;
            request.mute = false;
            request.widthPixels = 640;
            request.heightPixels = 320;
            request.widthDp = acceptedWidth;
            request.heightDp = acceptedHeight;
            request.extraData = null;
            request.userId = "defaultUser";
            request.adType = 2;
            request.autoPlay = true;
            request.placement = null;
            request.retryCount = 0;
            request.contextData = null;
            request.bidToken = null;
            request.slotType = null;
            request.scene = null;
            request.flags = 0;
            request.adSize = null;
            request.extraParams = null;
            request.loadType = size;
            request.rewardName = null;
            request.waitMillis = 0;
            request.extraConfig = adLogo;
            adsdk.AdSdk.instance.getAdManager().createAdNative(activity).loadFeedAd(request, new FeedAdCallback(this));
        } catch (RuntimeException e) {
            abort("\u4fe1\u606f\u6d41\u8bf7\u6c42\u5f02\u5e38\uff1a" + e.getClass().getSimpleName());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        tryShow();
    }

    /**
     * Switching containers empties the old one first; re-attaching the same container just retries
     * showing.
     */
    public void attach(FrameLayout container) {
        if (destroyed || container == null) return;
        if (this.container != container) {
            clearContainer();
            this.container = container;
        }
        tryShow();
    }
}
