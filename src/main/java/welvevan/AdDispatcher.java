/*
 * Drives dynamic ads for one page. Touch and page-enter events become triggers, and
 * reportPlanTrigger matches a strategy from the ad config. Loads then run either as the strategy's
 * steps, loop by loop, or as the waterfall's expanded ad list, entry by entry. Each trigger is
 * stored in pendingKeys as triggerType:strategyId:buttonKey:fromPageKey, so an identical trigger
 * is dropped until its key is released at the end of the flow or on an abort. Delays are posted to
 * mainHandler, and reset() marks the dispatcher destroyed, cancels those posts and detaches views,
 * which makes the load methods stop early.
 */
package welvevan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import adsdk.AdLoadType;
import adsdk.AdNativeLoader;
import adsdk.AdRequest;
import adsdk.AdSdk;
import adsdk.CommonUtils;
import adsdk.SdkInitHelper;

import app.util.AdUtil;

import com.dorrato.dgncamera.activity.AdNavigationActivity;

import extras.AdLoadExtra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ads.util.AdRevenueReporter;

import app.ads.AdSdkHolder;

import app.editor.draft.DraftStore;

import ad.task.AdLoadRunnable;
import task.GuardedRunnable;

/**
 * Dynamic interstitial and splash ad flow of an {@link AdNavigationActivity} page.
 */
public final class AdDispatcher {
    /**
     * Page key given to AdStrategyParser.buildStrategy for every trigger of this dispatcher.
     */
    public final String pageKey;
    public final AdNavigationActivity activity;
    /**
     * Scaled touch slop in pixels; an up point further than this from the down point on either
     * axis is not a click.
     */
    public final int touchSlop;
    /**
     * Views added for ads; reset() removes each from its parent, and
     * SplashAdListener.removeSplashView also drops its view from this set.
     */
    public final HashSet attachedViews = new HashSet();
    /**
     * Composite keys of triggers whose flow has not finished; a failed add() is how a duplicate
     * trigger is rejected.
     */
    public final HashSet pendingKeys = new HashSet();
    /**
     * Main-looper handler used for step delays and for posting work from other threads; reset()
     * clears every callback on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by the first interstitial or splash load and then reused; if the ad manager
     * returns null it stays null and the next load tries again.
     */
    public AdNativeLoader adNative;
    public float downX;
    public float downY;
    /**
     * Set by the first onPageEnter, so later calls return at once.
     */
    public boolean pageEntered;
    public boolean pageEnterReported = false;
    /**
     * Records that the page_enter trigger was withheld because pageEnterReported was still false.
     */
    public boolean pendingEnter = false;
    /**
     * Passed to ActivityTracker.resolveActivity to pick the activity for splash ads; reset() sets
     * it back to 0.
     */
    public int buttonId = 0;
    /**
     * Id of the clickable view under the last ACTION_DOWN, or -1 when there was none or after a
     * cancel or up.
     */
    public int pressedId = -1;
    /**
     * Set only by reset(); once true, new triggers and pending steps stop and release their keys.
     */
    public boolean destroyed = false;
    /**
     * Dynamic interstitials shown on this page.
     */
    public int showCount;

    public AdDispatcher(AdNavigationActivity activity, String pageKey) {
        this.activity = activity;
        this.pageKey = pageKey;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    // Updates the waterfall's eCPM and reports the revenue in the background.
    public static void requestAd(AdDispatcher dispatcher, Activity activity, EcpmPair plan, AdStrategy strategy, String triggerType, String buttonKey, String fromPageKey, AdWaterfall parser, boolean dynamic) {
        if (plan == null) {
            return;
        }
        // The eCPM update runs on the calling thread; only the revenue report runs on the new
        // thread.
        parser.updateEcpm(triggerType, plan.revenue, dynamic);
        String finalAppId = strategy.appId;
        String adTitle = AdRevenueReporter.buildAdTitle(fromPageKey, triggerType);
        // The task stores its first argument as the record's adSlotId and its third as adunitName;
        // here those are the strategy's appId and the title built from fromPageKey and
        // triggerType.
        new Thread(new RevenueReportTask(finalAppId, buttonKey, adTitle, activity, plan)).start();
    }

    public void reportPlanTrigger(String triggerType, String buttonKey, String fromPageKey) {
        // Each early return here comes before any key is added, so there is nothing to release.
        if (this.destroyed) return;
        AdNavigationActivity activity = this.activity;
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (!AdUtil.isAdEnabled(activity)) {
            return;
        }
        JSONObject adConfig = AdUtil.loadAdConfig(activity);
        String pageKey = this.pageKey;
        AdStrategy plan = AdStrategyParser.buildStrategy(pageKey, triggerType, buttonKey, fromPageKey, adConfig);
        if (plan == null) {
            Log.i("jdoe", "dynamic interstitial no plan: pageKey=" + pageKey + ", triggerType=" + triggerType + ", buttonKey=" + buttonKey + ", fromPageKey=" + fromPageKey);
            return;
        }
        String strategyId = plan.strategyId;
        Log.i("jdoe", "dynamic interstitial plan matched: pageKey=" + pageKey + ", triggerType=" + triggerType + ", strategyId=" + strategyId + ", fromPageKey=" + fromPageKey);

        // Example key: a click on button btn_save matched to strategy s1 with no source page gives
        // button_click:s1:btn_save: .
        StringBuilder sb = new StringBuilder();
        sb.append(triggerType).append(":").append(strategyId).append(":");
        String finalKey = sb.append(buttonKey).append(":").append(fromPageKey).toString();
        HashSet pendingKeys = this.pendingKeys;
        if (!pendingKeys.add(finalKey)) {
            // The same trigger is already in progress.
            return;
        }
        // From here on, each exit that does not hand the key to this runnable releases the key
        // itself.
        AdLoadRunnable loadRunnable = new AdLoadRunnable(1, this, plan, finalKey);
        // If the SDK holder cannot initialise, the else branch releases the key so a later trigger
        // can try again.
        if (AdSdkHolder.init(activity.getApplicationContext())) {
            if (!AdUtil.isAdEnabled(activity)) {
                removePendingKey(finalKey);
                return;
            }
            // When the SDK is ready, the load runs synchronously on this thread; otherwise a
            // DraftStore holding this dispatcher, the key and the runnable is queued with
            // SdkInitHelper to run once it is ready.
            if (AdSdk.instance.isSdkReady()) {
                loadRunnable.run();
                return;
            }
            try {
                DraftStore action = new DraftStore(this, finalKey, loadRunnable);
                SdkInitHelper.runWhenReady(action);
            } catch (RuntimeException e) {
                Log.w("jdoe", "dynamic interstitial sdk start exception", e);
                pendingKeys.remove(finalKey);
            }
        } else {
            removePendingKey(finalKey);
        }
    }

    // Triggers "page_enter" once; deferred until the page is ready.
    public void onPageEnter() {
        if (this.pageEntered) {
            return;
        }
        // The flag is set before the pageEnterReported check, so a deferred enter is never
        // deferred twice and is not reported again by later calls.
        this.pageEntered = true;
        if (!pageEnterReported) {
            pendingEnter = true;
            return;
        }
        reportPlanTrigger("page_enter", "", "");
    }

    /**
     * Starts one loop of a plan. An index at or past loopCount skips the steps and goes to the
     * waterfall's expanded ads from entry 0; for example, a plan with loopCount 0 always goes
     * straight to the waterfall. Any other index starts that loop at step 0.
     */
    public static void showWhenReady(AdDispatcher dispatcher, AdStrategy plan, AdWaterfall waterfall, String triggerType, int index) {
        Activity activity = dispatcher.activity;
        if (dispatcher.destroyed || activity.isFinishing() || activity.isDestroyed() || !AdUtil.isAdEnabled(activity)) {
            // The string passed as triggerType is the key removed from pendingKeys on abort.
            dispatcher.removePendingKey(triggerType);
            return;
        }
        if (index >= plan.loopCount) {
            ArrayList list = waterfall.expandToAds();
            dispatcher.loadPlanAt(plan, waterfall, list, triggerType, 0);
            return;
        }
        dispatcher.loadStep(plan, waterfall, triggerType, index, 0);
    }

    public void runOnMain(Runnable runnable) {
        // On the main looper the runnable runs inline and in order. From other threads it is
        // posted, and it is dropped if reset() clears the handler first.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            this.mainHandler.post(runnable);
        }
    }

    /**
     * Work posted after this call is not cancelled; the load methods return early instead, because
     * destroyed is now true.
     */
    public void reset() {
        this.destroyed = true;
        this.pendingEnter = false;
        this.buttonId = 0;
        this.mainHandler.removeCallbacksAndMessages(null);
        Iterator iterator = this.attachedViews.iterator();
        while (iterator.hasNext()) {
            View view = (View) iterator.next();
            // Views already detached have no ViewGroup parent and are skipped.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        this.attachedViews.clear();
        // Later removals of keys that are already gone are no-ops on a HashSet.
        this.pendingKeys.clear();
    }

    // Runs the steps of a plan loop by loop; after the last loop falls back to the waterfall.
    public void loadStep(AdStrategy plan, AdWaterfall waterfall, String triggerType, int loopIndex, int stepIndex) {
        // Example with 3 steps and loopCount 2: loop 0 runs steps 0 to 2; at stepIndex 3, nextLoop
        // 1 is below 2, so a ShowTask for loop 1 waits plan.intervalSeconds. When loop 1 ends,
        // nextLoop 2 reaches loopCount and the waterfall list starts at entry 0.
        ArrayList steps = plan.steps;
        Activity activity = this.activity;
        if (this.destroyed || activity.isFinishing() || activity.isDestroyed() || !AdUtil.isAdEnabled(activity)) {
            removePendingKey(triggerType);
            return;
        }
        int stepCount = steps.size();
        Handler handler = this.mainHandler;
        if (stepIndex >= stepCount) {
            int nextLoop = loopIndex + 1;
            if (nextLoop >= plan.loopCount) {
                ArrayList list = waterfall.expandToAds();
                loadPlanAt(plan, waterfall, list, triggerType, 0);
                return;
            }
            ShowTask task = new ShowTask(this, plan, waterfall, triggerType, nextLoop);
            int interval = plan.intervalSeconds;
            if (interval <= 0) {
                runOnMain(task);
                return;
            }
            // The multiplication uses a long, so for example 5 seconds becomes 5000 ms with no int
            // overflow.
            handler.postDelayed(task, interval * 1000L);
            return;
        }
        AdStep step = (AdStep) steps.get(stepIndex);
        LoadTask task = new LoadTask(this, plan, step, waterfall, triggerType, loopIndex, stepIndex);
        // The first step of each loop runs at once; later steps wait their own intervalSeconds, so
        // step 1 with 3 seconds is posted 3000 ms later.
        int interval = stepIndex == 0 ? 0 : step.intervalSeconds;
        if (interval <= 0) {
            runOnMain(task);
            return;
        }
        handler.postDelayed(task, interval * 1000L);
    }

    public void removePendingKey(String str) {
        // Releasing the key lets the same trigger be accepted again; absent keys are ignored.
        this.pendingKeys.remove(str);
    }

    // Reports a "button_click" trigger when a tap ends on the same clickable view.
    public void trackTouch(MotionEvent motionEvent) {
        if (motionEvent == null || this.destroyed) {
            return;
        }
        int action = motionEvent.getAction();
        AdNavigationActivity activity = this.activity;
        // Action 0 is ACTION_DOWN; the raw down point and the id of the topmost clickable view
        // under it are saved.
        if (action == 0) {
            downX = motionEvent.getRawX();
            downY = motionEvent.getRawY();
            View view = findClickedView(activity.getWindow().getDecorView(), (int) motionEvent.getRawX(), (int) motionEvent.getRawY());
            pressedId = view != null ? view.getId() : -1;
            return;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            pressedId = -1;
            return;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            int clicked = pressedId;
            pressedId = -1;
            // With a slop of 16 px and a down at (100,200), an up at (110,212) counts as a click
            // and an up at (120,200) does not. The id saved on down is reported even if the up
            // lands over another view.
            if (clicked == -1 || Math.abs(motionEvent.getRawX() - downX) > touchSlop
                    || Math.abs(motionEvent.getRawY() - downY) > touchSlop) {
                return;
            }
            try {
                // The view id's resource entry name becomes the buttonKey; if the id has no
                // resource name the lookup throws, and the click is ignored.
                reportPlanTrigger("button_click", activity.getResources().getResourceEntryName(clicked), "");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Loads one ad entry by type. The callback is wrapped in a GuardedRunnable with a new
     * AtomicBoolean. That wrapper is what both loaders receive, and it is what runs for an unknown
     * type or a RuntimeException, so those paths move on to the next step.
     */
    public void loadAd(AdStrategy plan, String adType, String pageKey, String adctx, String fromPageKey, AdWaterfall waterfall, boolean showEvent, Runnable callback) {
        AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        GuardedRunnable task = new GuardedRunnable(1, this, atomicBoolean, callback);
        try {
            if ("splash".equals(adType)) {
                loadSplash(plan, adType, pageKey, adctx, fromPageKey, waterfall, showEvent, task);
            } else if ("interstitial".equals(adType)) {
                loadInterstitial(plan, adType, pageKey, adctx, fromPageKey, waterfall, showEvent, task);
            } else {
                task.run();
            }
        } catch (RuntimeException e) {
            // Logs the exception before running the continuation.
            Log.w("jdoe", "\u5e7f\u544a\u52a0\u8f7d\u5f02\u5e38\uff0c\u8df3\u8fc7\u5f53\u524d\u6b65\u9aa4", e);
            task.run();
        }
    }

    public void loadInterstitial(AdStrategy plan, String adType, String pageKey, String adctx, String fromPageKey, AdWaterfall waterfall, boolean showEvent, GuardedRunnable callback) {
        // Runs the continuation at once when destroyed or when AdSdkHolder.isSameAppId rejects the
        // plan's appId.
        if (this.destroyed || !AdSdkHolder.isSameAppId(this.activity, plan.appId)) {
            callback.run();
            return;
        }
        if (this.adNative == null) {
            this.adNative = AdSdk.instance.getAdManager().createAdNative(this.activity);
        }
        AdNativeLoader adNativeLoader = this.adNative;
        if (adNativeLoader == null) {
            callback.run();
            return;
        }
        // The extras map turns on show_adn_load_error_detail, with an empty title and an 80 by 80
        // size.
        AdLoadExtra extra = new AdLoadExtra();
        extra.extras = new HashMap();
        extra.extras.put("show_adn_load_error_detail", Boolean.TRUE);
        extra.title = "";
        extra.width = 80.0f;
        extra.height = 80.0f;
        // Request for one ad with the adctx code id, a fixed 640x320 pixel size, zero dp size,
        // adType 1 and load type LOAD.
        AdRequest build = new AdRequest();
        build.codeId = adctx;
        build.adCount = 1;
        build.allowDownload = true;
        build.mute = false;
        build.widthPixels = 640;
        build.heightPixels = 320;
        build.widthDp = 0.0f;
        build.heightDp = 0.0f;
        build.extraData = null;
        build.userId = "defaultUser";
        build.adType = 1;
        build.flags = 0;
        build.autoPlay = true;
        build.placement = null;
        build.retryCount = 0;
        build.contextData = null;
        build.bidToken = null;
        build.slotType = null;
        build.scene = null;
        build.adSize = null;
        build.extraParams = null;
        build.loadType = AdLoadType.LOAD;
        build.rewardName = null;
        build.waitMillis = 0;
        build.extraConfig = extra;
        // The listener gets the guarded continuation plus the plan, page and waterfall context it
        // needs to report and go on.
        adNativeLoader.loadFullScreenVideoAd(build, new DynamicInterstitialListener(this, callback, plan, pageKey, showEvent, adType, adctx, fromPageKey, waterfall));
    }

    public void loadSplash(AdStrategy plan, String adType, String pageKey, String adctx, String fromPageKey, AdWaterfall waterfall, boolean showEvent, GuardedRunnable callback) {
        if (this.destroyed || !AdSdkHolder.isSameAppId(this.activity, plan.appId)) {
            callback.run();
            return;
        }
        // The splash goes to the activity chosen from buttonId, which may differ from the
        // dispatcher's own page; if that activity is missing or finishing, the entry is skipped.
        Activity activity = ActivityTracker.resolveActivity(this.activity, this.buttonId);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            callback.run();
            return;
        }
        AdNavigationActivity outerActivity = this.activity;
        // adNative is still created from the dispatcher's own activity, not the resolved one.
        if (this.adNative == null) {
            this.adNative = AdSdk.instance.getAdManager().createAdNative(outerActivity);
        }
        AdNativeLoader adNativeLoader = this.adNative;
        if (adNativeLoader == null) {
            callback.run();
            return;
        }
        int widthPixels = activity.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        int heightPixels = CommonUtils.getScreenHeight(activity);
        float widthDp = CommonUtils.getScreenWidth(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        // Height in dp, rounded to the nearest integer: 2340 px at density 2.75 gives 850.9 + 0.5
        // = 851. A density of 0 or less is treated as 1.
        int heightDp = (int) (heightPixels / (density <= 0.0f ? 1.0f : density) + 0.5f);
        AdRequest build = new AdRequest();
        build.codeId = adctx;
        build.adCount = 1;
        build.allowDownload = true;
        build.mute = false;
        build.widthPixels = widthPixels;
        build.heightPixels = heightPixels;
        build.widthDp = widthDp;
        build.heightDp = heightDp;
        build.extraData = null;
        build.userId = "defaultUser";
        // Unlike the interstitial, this uses adType 2, load type UNKNOWN, no extra config and the
        // real screen size.
        build.adType = 2;
        build.flags = 0;
        build.autoPlay = true;
        build.placement = null;
        build.retryCount = 0;
        build.contextData = null;
        build.bidToken = null;
        build.slotType = null;
        build.scene = null;
        build.adSize = null;
        build.extraParams = null;
        build.loadType = AdLoadType.UNKNOWN;
        build.rewardName = null;
        build.waitMillis = 0;
        build.extraConfig = null;
        adNativeLoader.loadSplashAd(build, new SplashAdListener(this, callback, plan, pageKey, showEvent, activity, adType, adctx, fromPageKey, waterfall), 3000);
    }

    public void loadPlanAt(AdStrategy plan, AdWaterfall waterfall, ArrayList ads, String triggerType, int index) {
        // Ends the waterfall flow and releases the key when destroyed, when ads are disabled, or
        // when the index runs past the list; with two entries, indexes 0 and 1 load and index 2
        // releases.
        if (this.destroyed || !AdUtil.isAdEnabled(this.activity) || index >= ads.size()) {
            removePendingKey(triggerType);
            return;
        }
        AdEntry ad = (AdEntry) ads.get(index);
        // The entry's pageKey, adCode and slotKey are passed as pageKey, adctx and fromPageKey,
        // with showEvent true; NextEntryTask holds the same list and index so the flow can
        // continue after this load.
        loadAd(plan, ad.type, ad.pageKey, ad.adCode, ad.slotKey, waterfall, true, new NextEntryTask(this, plan, waterfall, ads, triggerType, index));
    }

    // Finds the topmost visible, clickable view with an id under the given screen point.
    public static View findClickedView(View view, int x, int y) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        int right = view.getWidth() + left;
        int bottom = view.getHeight() + top;
        // Bounds are inclusive on all edges, so a point exactly on the right or bottom edge still
        // hits.
        if (x < left || x > right || y < top || y > bottom) return null;

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // Children are searched last to first because later children draw on top; the first
            // hit wins.
            for (int index = viewGroup.getChildCount() - 1; index >= 0; index--) {
                View clicked = findClickedView(viewGroup.getChildAt(index), x, y);
                if (clicked != null) return clicked;
            }
        }
        // A parent is returned only when no child matched; a clickable view with NO_ID is passed
        // over, so an ancestor with an id can be returned instead.
        if (view.isClickable() && view.getId() != View.NO_ID) return view;
        return null;
    }
}
