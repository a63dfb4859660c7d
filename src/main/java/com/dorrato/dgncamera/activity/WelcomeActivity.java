/*
 * Drives the launch: a stored consent flag starts the load at once, otherwise a two-page consent
 * dialog must be accepted first. loadIpAndAdConfig, on a worker thread, saves a device id, fetches
 * the IP and ad config into the "ad_config" preferences and posts back through mainHandler;
 * continueLoadOnceForActivity then animates to 100% and opens stepGate for the waiting step task.
 * The welcome strategy becomes a MediationGroup and an AdWaterfall whose items load one at a time
 * as splash or full-screen video, and their eCPM can unlock extra ads. Flags loadStarted,
 * loadContinued, adSequenceRunning and navigated keep each stage from running twice; HomeActivity
 * is opened at most once.
 */
package com.dorrato.dgncamera.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.byazt.va.AdHost;
import com.byazt.va.tc;
import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.home.DeferredCall;
import com.dorrato.dgncamera.home.EditorLoadTask;
import com.dorrato.dgncamera.home.HomeActivity;
import com.dorrato.dgncamera.home.WatermarkTask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ad.mediation.EcpmInfo;
import ad.task.MultiTaskRunnable;
import ad.task.RevenueReportRunnable;
import adsdk.AdLoadType;
import adsdk.AdNativeLoader;
import adsdk.AdRequest;
import adsdk.AdSdk;
import adsdk.CommonUtils;
import adsdk.SdkInitHelper;
import app.adapter.ResourceLoader;
import app.util.AdUtil;
import extras.AdLoadExtra;
import gate.ReadyGate;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import welvevan.AdItem;
import welvevan.AdStep;
import welvevan.AdStrategy;
import welvevan.AdStrategyParser;
import welvevan.AdWaterfall;
import welvevan.AlbumSnapshot;
import welvevan.EcpmPair;
import welvevan.InterstitialCallback;
import welvevan.InterstitialLoader;
import welvevan.MediationGroup;
import welvevan.PrivacyLinkSpan;
import welvevan.WelcomeActionTask;
import welvevan.WelcomeInterstitialListener;
import welvevan.WelcomeNextStep;
import welvevan.WelcomeSplashAdListener;
import welvevan.WelcomeStepTask;
import welvevan.WelcomeTask;

/**
 * Launcher: progress, consent dialog, OAID / IP / ad-config fetch, then the welcome splash and
 * interstitial sequence of the "welcome_activity" page strategy, then HomeActivity.
 */
public final class WelcomeActivity extends AppCompatActivity {

    /** Page key of the welcome strategy in adStrategyConfig. */
    public static final String PAGE_KEY = "welcome_activity";

    /**
     * Worker-thread code posts back through this handler; onDestroy drops everything still queued
     * on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Opens once the IP and the ad config are fetched; holds the WelcomeStepTask until then. */
    public final ReadyGate stepGate = new ReadyGate();
    public ProgressBar progressBar;
    public TextView progressText;
    public FrameLayout splashOverlay;
    public Dialog consentDialog;
    /**
     * Kept so a new animateProgress cancels the running one and onDestroy can stop it.
     */
    public ValueAnimator progressAnimator;
    /** Interstitials shown and not yet closed. */
    public int activeWelcomeInterstitials;
    public boolean adSequenceRunning;
    /**
     * startLoad can be reached from onCreate and again from onResume through initIfResumed; this
     * flag makes the second call return.
     */
    public boolean loadStarted;
    /**
     * Once set, advanceProgressTo76 no longer runs, so a late 76% animation cannot pull the bar
     * back from 100%.
     */
    public boolean loadContinued;
    /**
     * Set by goToCalculatorForActivity; runWelcomeExtraStepForActivity stops loading ads once it
     * is true.
     */
    public boolean navigated;
    public AdStrategy welcomeStrategy;
    /** End of the running welcome sequence. */
    public AlbumSnapshot welcomeSession;
    /**
     * Created lazily by onAdsLoaded and reused for every later ad of the sequence.
     */
    public AdNativeLoader adNative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        progressBar = findViewById(R.id.welcome_progress);
        progressText = findViewById(R.id.welcome_progress_text);
        splashOverlay = findViewById(R.id.welcome_splash_overlay);
        setProgressValue(0);
        // With consent stored the load starts here, and the onResume call that follows finds
        // loadStarted set.
        if (getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("privacy_accepted", false)) {
            startLoad();
        } else {
            showConsentDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        initIfResumed(this);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending runnable and message, including tasks posted by the
        // worker thread after the page is gone.
        mainHandler.removeCallbacksAndMessages(null);
        if (progressAnimator != null) progressAnimator.cancel();
        if (consentDialog != null) consentDialog.dismiss();
        super.onDestroy();
    }

    // ---- consent ----

    public void showConsentDialog() {
        Dialog dialog = new Dialog(this);
        // Not cancelable, so back and outside taps do nothing; only agree or exit leave the
        // dialog.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_privacy_consent);
        LinearLayout firstPage = dialog.findViewById(R.id.consent_page_first);
        LinearLayout secondPage = dialog.findViewById(R.id.consent_page_second);
        View panel = dialog.findViewById(R.id.consent_panel);
        TextView text = dialog.findViewById(R.id.consent_text);
        String agreement = getString(R.string.consent_user_agreement);
        String privacy = getString(R.string.consent_privacy_policy);
        SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.consent_text_head));
        // Each span starts at the length before the append and ends after it, so it covers exactly
        // the link text; a 20-char head and 6-char link give the range 20 to 26.
        int start = builder.length();
        builder.append(agreement);
        builder.setSpan(new PrivacyLinkSpan(this, 0), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getString(R.string.consent_text_and));
        start = builder.length();
        builder.append(privacy);
        builder.setSpan(new PrivacyLinkSpan(this, 1), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getString(R.string.consent_text_tail));
        text.setText(builder);
        // Set so taps on the spans inside the text are handled.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.findViewById(R.id.consent_agree).setOnClickListener(v -> acceptConsent());
        // The task's arguments mirror selectPage's: page 1 shows the confirmation for disagree,
        // page 0 on back returns to the text.
        dialog.findViewById(R.id.consent_disagree).setOnClickListener(
                v -> runOnMainForActivity(this, new WatermarkTask(this, firstPage, 1, secondPage, 4)));
        dialog.findViewById(R.id.consent_back).setOnClickListener(
                v -> runOnMainForActivity(this, new WatermarkTask(this, firstPage, 0, secondPage, 4)));
        dialog.findViewById(R.id.consent_exit).setOnClickListener(v -> finish());
        consentDialog = dialog;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Posted to the decor view so sizing runs after the dialog's first layout, when the
            // text view's height is measured.
            window.getDecorView().post(new DeferredCall(this, dialog, window, panel, text, 3));
        }
    }

    public void acceptConsent() {
        // apply writes to disk in the background but the in-memory value is seen at once by later
        // reads such as initIfResumed.
        getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).apply();
        if (consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
        runOnMainForActivity(this, new WelcomeActionTask(this, 1));
    }

    /** Shows page 0 (the consent text) or page 1 (the confirmation after "disagree"). */
    public static void selectPage(WelcomeActivity activity, LinearLayout firstPage, int page, LinearLayout secondPage) {
        // Any page value other than 0 shows the second page.
        firstPage.setVisibility(page == 0 ? View.VISIBLE : View.GONE);
        secondPage.setVisibility(page == 0 ? View.GONE : View.VISIBLE);
    }

    /** Sizes the consent panel to 85% of the screen width and its text to at most half its height. */
    public static void sizePrivacyPanelIfShowing(WelcomeActivity activity, Dialog dialog, Window window, View panel, View content) {
        // The posted sizing can run after the dialog was dismissed or the page began finishing.
        if (!dialog.isShowing() || activity.isFinishing()) {
            return;
        }
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // On a 1080 px wide screen the dialog becomes 918 px wide.
        window.setLayout((int) (width * 0.85f), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        int maxHeight = height / 2;
        // Only a taller text is capped: on a 2400 px screen a text over 1200 px is cut to 1200, a
        // shorter one keeps its height.
        if (content.getHeight() > maxHeight) {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.height = maxHeight;
            content.setLayoutParams(params);
        }
        panel.requestLayout();
    }

    // ---- load ----

    /** Starts the load once the consent is given and the page is resumed. */
    public static void initIfResumed(WelcomeActivity activity) {
        // Both are needed, so onResume before consent does nothing and the agree path is what
        // starts the load.
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                && activity.getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean("privacy_accepted", false)) {
            activity.startLoad();
        }
    }

    public void startLoad() {
        if (loadStarted) {
            return;
        }
        loadStarted = true;
        runOnMainForActivity(this, new WelcomeActionTask(this, 0));
        new Thread(new WelcomeActionTask(this, 2)).start();
        // The step task goes through stepGate, which holds it until continueLoadOnceForActivity
        // marks the gate ready.
        new MultiTaskRunnable(5, stepGate, new WelcomeStepTask(this, 0)).run();
    }

    public void setProgressValue(int value) {
        progressBar.setProgress(value);
        progressText.setText(getString(R.string.welcome_progress, value));
    }

    public void animateProgress(int to, long duration, Runnable end) {
        if (progressAnimator != null) progressAnimator.cancel();
        // Starts from the current progress, so from 76 to 100 over 300 ms only the last 24 points
        // animate.
        ValueAnimator animator = ValueAnimator.ofInt(progressBar.getProgress(), to);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> setProgressValue((Integer) a.getAnimatedValue()));
        // An Animator's cancel also calls onAnimationEnd, so end still runs if a later
        // animateProgress or onDestroy cancels this one.
        if (end != null) {
            animator.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    end.run();
                }
            });
        }
        progressAnimator = animator;
        animator.start();
    }

    /** The progress runs to 76% while the IP and the config are fetched. */
    public static void advanceProgressTo76(WelcomeActivity activity) {
        if (!activity.loadContinued) {
            activity.animateProgress(76, 1500, null);
        }
    }

    /** Worker thread: OAID, IP look-up, ad config; then continues on the main thread. */
    public static void loadIpAndAdConfig(WelcomeActivity activity) {
        // No OAID SDK is bundled: the device's ANDROID_ID stands in for it.
        AdUtil.saveOaid(activity, Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        String base = activity.getString(R.string.server_base_url);
        SharedPreferences prefs = activity.getSharedPreferences("ad_config", MODE_PRIVATE);
        // callTimeout bounds each whole call at 5 seconds; a stalled server ends in the catch
        // blocks below.
        OkHttpClient client = new OkHttpClient.Builder().callTimeout(5, java.util.concurrent.TimeUnit.SECONDS).build();
        try {
            JSONObject ipInfo = new JSONObject(fetch(client, base + "ip"));
            String ip = ipInfo.optString("ip", "");
            // An empty ip is not stored, so an ip saved by an earlier run stays.
            if (!ip.isEmpty()) {
                prefs.edit().putString("ip", ip).apply();
            }
            activity.mainHandler.post(new WelcomeTask(toMap(ipInfo), 0));
        } catch (Exception e) {
            Log.w("AppLog", "ip fetch failed", e);
        }
        try {
            String ip = prefs.getString("ip", "");
            String body = fetch(client, base + "config?ip=" + ip + "&channel=huawei");
            JSONObject config = new JSONObject(body);
            // The raw body is stored only after it parsed as JSON, since the JSONObject
            // constructor throws first on invalid text.
            prefs.edit().putString("config_json", body).apply();
            JSONObject data = config.optJSONObject("data");
            JSONObject region = data != null ? data.optJSONObject("matchedRegion") : null;
            // The region is posted only when data.matchedRegion exists; a config without it is
            // still stored.
            if (region != null) {
                activity.mainHandler.post(new WelcomeTask(toMap(region), 1));
            }
        } catch (Exception e) {
            Log.w("AppLog", "ad config fetch failed", e);
        }
        // Posted after both attempts whether they failed or not, so the launch continues with the
        // stored config.
        activity.mainHandler.post(new WelcomeActionTask(activity, 3));
    }

    public static String fetch(OkHttpClient client, String url) throws java.io.IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx answer or missing body becomes an IOException for the caller's catch;
            // try-with-resources closes the response either way.
            if (!response.isSuccessful() || response.body() == null) {
                throw new java.io.IOException("HTTP " + response.code() + " " + url);
            }
            return response.body().string();
        }
    }

    /**
     * Values are copied as opt returns them, so nested objects stay JSONObject or JSONArray inside
     * the map.
     */
    public static Map toMap(JSONObject json) {
        HashMap map = new HashMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    public static void logFirstFetchedIpInfo(Map info) {
        Log.i("AppLog", "ip info: " + info);
    }

    public static void logSecondFetchedIpInfo(Map info) {
        Log.i("AppLog", "matched region: " + info);
    }

    /** Once: the progress completes and the gate lets the waiting WelcomeStepTask run. */
    public static void continueLoadOnceForActivity(WelcomeActivity activity) {
        // Runs once, and not at all while the page is going away.
        if (activity.loadContinued || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.loadContinued = true;
        // The gate opens only when the 100% animation ends, including when that animation is
        // cancelled.
        activity.animateProgress(100, 300, () -> {
            ReadyGate gate = activity.stepGate;
            gate.ready = true;
            // pending is cleared before it runs, so opening the gate again does not run the step
            // twice.
            Runnable pending = (Runnable) gate.pending;
            gate.pending = null;
            if (pending != null) {
                pending.run();
            }
        });
    }

    // ---- ads ----

    public static void runOnMainForActivity(WelcomeActivity activity, Runnable runnable) {
        // On the main thread the task runs inline, before this call returns; from any other thread
        // it is queued behind earlier posts.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            activity.mainHandler.post(runnable);
        }
    }

    /** Waits for the ad SDK to start, then runs the task (WelcomeFinishTask re-checks the gate). */
    public static void startAdSdkThenRunForActivity(WelcomeActivity activity, Runnable onSuccess) {
        // Set before the SDK start so the flag covers the wait; it is cleared again if the start
        // throws.
        activity.adSequenceRunning = true;
        try {
            // The ResourceLoader's success and onFailed callbacks post a WelcomeFinishTask with
            // kind 0 or 1 on mainHandler.
            SdkInitHelper.runWhenReady(new ResourceLoader(activity, onSuccess));
        } catch (RuntimeException e) {
            Log.w("AppLog", "welcome sdk start exception", e);
            clearAdSequenceRunning(activity);
            goToCalculatorForActivity(activity);
        }
    }

    /**
     * Starts the welcome ads when the SDK is ready; false means it is not started yet. With no
     * welcome strategy it goes home.
     */
    public static boolean startWelcomeAdSequenceForActivity(WelcomeActivity activity) {
        if (!AdSdk.instance.isSdkReady()) {
            return false;
        }
        // A sequence already built for this page is not built again; true tells the caller it is
        // handled.
        if (activity.adSequenceRunning && activity.welcomeStrategy != null) {
            return true;
        }
        AdStrategy strategy = AdStrategyParser.buildStrategy(PAGE_KEY, "page_enter", "", "", AdUtil.loadAdConfig(activity));
        // No strategy for page_enter on this page: the user goes home and true still reports the
        // case handled.
        if (strategy == null) {
            goToCalculatorForActivity(activity);
            return true;
        }
        activity.welcomeStrategy = strategy;
        activity.adSequenceRunning = true;
        ArrayList<AdItem> items = new ArrayList<>();
        ArrayList<String> order = new ArrayList<>();
        for (Object o : strategy.steps) {
            AdStep step = (AdStep) o;
            // Each configured step becomes one AdItem, and order keeps their ad types in step
            // order for the waterfall.
            items.add(new AdItem(strategy.strategyId, strategy.appId, strategy.appId, step.slotId, step.slotName, step.adType));
            order.add(step.adType);
        }
        MediationGroup group = new MediationGroup(strategy.strategyId, "sequence", "", items, strategy.extraConfigs, true);
        AdWaterfall waterfall = new AdWaterfall(strategy.extraConfigs, order);
        AlbumSnapshot session = new AlbumSnapshot(activity);
        activity.welcomeSession = session;
        ReadyGate gate = new ReadyGate();
        // Index -1 places the first step before the first entry of items.
        gate.pending = new WelcomeNextStep(activity, group, waterfall, items, -1, session);
        runOnMainForActivity(activity, new MultiTaskRunnable(4, gate, session));
        return true;
    }

    /**
     * Runs entry index of the list; past the end of the configured list the extra ads unlocked
     * by revenue follow, then the callback gets the result.
     */
    public static void runWelcomeExtraStepForActivity(WelcomeActivity activity, MediationGroup group, AdWaterfall waterfall, List list, int index, InterstitialCallback callback) {
        // Stops once the page is going away or navigation home already happened.
        if (activity.isFinishing() || activity.isDestroyed() || activity.navigated) {
            return;
        }
        // Reached at the end of a list or when ads are turned off mid-sequence.
        if (index >= list.size() || !AdUtil.isAdEnabled(activity)) {
            // Identity check: only the configured list expands into extras, and the extras list is
            // new, so its end falls through to the callback. Two configured ads and three unlocked
            // extras run 2 then 3 ads, then onResult(null).
            if (list == group.adList && AdUtil.isAdEnabled(activity)) {
                ArrayList<AdItem> extras = new ArrayList<>();
                for (Object o : waterfall.expandToAds()) {
                    welvevan.AdEntry entry = (welvevan.AdEntry) o;
                    // Extras take the appId of the first configured ad, or "" when the group has
                    // none.
                    AdItem main = group.adList.isEmpty() ? null : group.adList.get(0);
                    String appId = main != null ? main.appId : "";
                    extras.add(new AdItem(group.groupName, appId, appId, entry.adCode, entry.slotKey, entry.type));
                }
                if (!extras.isEmpty()) {
                    runWelcomeExtraStepForActivity(activity, group, waterfall, extras, 0, callback);
                    return;
                }
            }
            // A null result tells the callback the sequence has ended.
            callback.onResult(null);
            return;
        }
        AdItem item = (AdItem) list.get(index);
        WelcomeNextStep next = new WelcomeNextStep(activity, group, waterfall, list, index, callback);
        runOnMainForActivity(activity, new EditorLoadTask(activity, item, next, group, waterfall, callback, 1));
    }

    /** Loads one welcome ad; the loader continues the sequence when it is done. */
    public static void onAdsLoaded(WelcomeActivity activity, AdItem item, InterstitialLoader loader, MediationGroup group, AdWaterfall waterfall, InterstitialCallback callback) {
        // True when the loader walks a list other than the configured one, so the listeners can
        // tell revenue of extras from configured ads.
        boolean extra = loader instanceof WelcomeNextStep && ((WelcomeNextStep) loader).adList != group.adList;
        if (activity.adNative == null) {
            activity.adNative = AdSdk.instance.getAdManager().createAdNative(activity);
        }
        AdNativeLoader adNative = activity.adNative;
        // Without an ad loader, or when the item's appId is not the started one, nothing is
        // requested and the loader moves on with the callback.
        if (adNative == null || !app.ads.AdSdkHolder.isSameAppId(activity, item.appId)) {
            loader.load(callback);
            return;
        }
        AdRequest request = new AdRequest();
        request.codeId = item.unitId;
        request.adCount = 1;
        request.allowDownload = true;
        request.userId = "defaultUser";
        request.autoPlay = true;
        // splash items load into the overlay; any other type loads as a full-screen video at 640
        // by 320.
        if ("splash".equals(item.adnName)) {
            request.widthPixels = activity.getResources().getDisplayMetrics().widthPixels;
            request.heightPixels = CommonUtils.getScreenHeight(activity);
            request.widthDp = CommonUtils.getScreenWidth(activity);
            // Pixels divided by density, never by less than 1: 2400 px at density 3.0 gives 800
            // dp, and a density of 0.75 is treated as 1.
            request.heightDp = request.heightPixels / Math.max(1.0f, activity.getResources().getDisplayMetrics().density);
            request.adType = 2;
            request.loadType = AdLoadType.UNKNOWN;
            adNative.loadSplashAd(request, new WelcomeSplashAdListener(activity, loader, item, waterfall, extra), 3000);
        } else {
            AdLoadExtra loadExtra = new AdLoadExtra();
            loadExtra.extras = new HashMap();
            loadExtra.extras.put("show_adn_load_error_detail", Boolean.TRUE);
            loadExtra.title = "";
            request.widthPixels = 640;
            request.heightPixels = 320;
            request.adType = 1;
            request.loadType = AdLoadType.LOAD;
            request.extraConfig = loadExtra;
            // The strategy's afterClose setting is passed to the interstitial listener.
            boolean force = activity.welcomeStrategy != null && activity.welcomeStrategy.afterClose;
            adNative.loadFullScreenVideoAd(request, new WelcomeInterstitialListener(activity, loader, item, force, waterfall, extra));
        }
    }

    public static FrameLayout getSplashOverlay(WelcomeActivity activity) {
        return activity.splashOverlay;
    }

    /** Shows the splash in the full-screen overlay; false when the page can't show it. */
    public static boolean showWelcomeSplashViewForAd(WelcomeActivity activity, tc ad) {
        FrameLayout overlay = activity.splashOverlay;
        if (overlay == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        // Earlier views are removed so a previous splash does not stay under the new one.
        overlay.removeAllViews();
        overlay.setVisibility(View.VISIBLE);
        ad.showSplashView(overlay);
        return true;
    }

    public static EcpmPair readRevenueFromAd(WelcomeActivity activity, tc ad) {
        // A missing ad or mediation manager yields null, which handleWelcomeRevenueForActivity
        // ignores.
        return ad == null ? null : readEcpm(ad.getMediationManager() != null ? ad.getMediationManager().getShowEcpm() : null);
    }

    public static EcpmPair readRevenueFromMediation(WelcomeActivity activity, AdHost ad) {
        return ad == null ? null : readEcpm(ad.getMediationManager() != null ? ad.getMediationManager().getShowEcpm() : null);
    }

    /** revenue is the eCPM with the decimal point moved 5 places left, as on the page-ad path. */
    public static EcpmPair readEcpm(EcpmInfo info) {
        try {
            if (info != null && info.getEcpm() != null) {
                BigDecimal ecpm = new BigDecimal(info.getEcpm());
                // An eCPM of "1234.5" gives a revenue of 0.012345; text that is not a number
                // throws NumberFormatException, which is caught and yields null.
                return new EcpmPair(ecpm, ecpm.movePointLeft(5));
            }
        } catch (RuntimeException e) {
            Log.e("AppLog", "welcome ad parse ecpm failed", e);
        }
        return null;
    }

    /** Unlocks extra ads by revenue tier (configured ads only) and reports the revenue. */
    public static void handleWelcomeRevenueForActivity(WelcomeActivity activity, EcpmPair pair, AdItem item, AdWaterfall waterfall, boolean extra) {
        // Without an eCPM nothing is unlocked and nothing is reported.
        if (pair == null) {
            return;
        }
        waterfall.updateEcpm(item.adnName, pair.revenue, extra);
        // Reported on its own thread so the main thread does not wait on the report.
        new Thread(new RevenueReportRunnable(1, activity, item, pair)).start();
    }

    public static int getActiveWelcomeInterstitials(WelcomeActivity activity) {
        return activity.activeWelcomeInterstitials;
    }

    public static void setActiveWelcomeInterstitials(WelcomeActivity activity, int count) {
        activity.activeWelcomeInterstitials = count;
    }

    public static void clearAdSequenceRunning(WelcomeActivity activity) {
        activity.adSequenceRunning = false;
    }

    /** Opens HomeActivity once and closes the welcome page. */
    public static void goToCalculatorForActivity(WelcomeActivity activity) {
        // Several paths can end the sequence; only the first opens HomeActivity.
        if (activity.navigated || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.navigated = true;
        activity.startActivity(new Intent(activity, HomeActivity.class));
        // Finishing removes the welcome page, so back from HomeActivity does not return to it.
        activity.finish();
    }
}
