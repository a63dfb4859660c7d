/*
 * Runs one deferred action chosen by the type code fixed at construction, casting target and arg
 * to whatever that code expects, so callers must pair them correctly. Code 0 initialises a
 * PreviewResult with the application context and records it through InitRecorder. Code 1 shows a
 * pending splash ad, code 2 posts a progress message, codes 3 and 4 attach a loaded splash ad to
 * the current screen or hand it back for retry, and code 5 dispatches a payload. Any other code
 * runs an ActivityAwareTask with the activity held in arg.
 */
package ad.task;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.byazt.va.tc;
import com.dorrato.dgncamera.activity.WelcomeActivity;

import welvevan.ActivityTracker;
import welvevan.AdDispatcher;
import welvevan.SplashAdListener;
import welvevan.WelcomeSplashAdListener;
import app.ads.AdSdkHolder;
import model.ResultPayload;
import result.ResultDispatcher;
import task.ActivityAwareTask;
import web.ProgressTask;

public final class GdtActionRunnable implements Runnable {
    /**
     * Mutable payload whose meaning depends on type: a Context, Activity, String, ad object or
     * ResultDispatcher.
     */
    public Object arg;
    public final int type;
    public final Object target;

    public GdtActionRunnable(int type, Object target, Object arg) {
        this.type = type;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Builds the type-2 form without touching arg, so the message posted in run carries null
     * unless arg is assigned afterwards.
     */
    public GdtActionRunnable(ProgressTask progressTask) {
        this.type = 2;
        this.target = progressTask;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                PreviewResult targetPreviewResult = (PreviewResult) this.target;
                Context contextArg = (Context) this.arg;
                targetPreviewResult.init(contextArg.getApplicationContext());
                InitRecorder.record(contextArg, GdtActionRunnable.class.getName());
                return;
            }
            case 1: {
                SplashHolder targetSplashHolder = (SplashHolder) this.target;
                Activity activity = (Activity) this.arg;
                // Returns without showing if there is no pending ad yet or the activity is already
                // finishing.
                if (targetSplashHolder.pendingAd == null) return;
                if (activity.isFinishing()) return;
                targetSplashHolder.pendingAd.show(activity);
                return;
            }
            case 2: {
                ProgressTask progressTask = (ProgressTask) this.target;
                Handler handler = progressTask.handler;
                // Stops once progress reaches 100; for example, progress 100 returns at once while
                // 99 still posts a message.
                if (progressTask.getProgress() >= 100) return;
                Message message = new Message();
                message.what = 1;
                String str = (String) this.arg;
                message.obj = str;
                handler.sendMessage(message);
                // Removes any still-queued posts of this same runnable from the handler, so the
                // update is not repeated.
                handler.removeCallbacks(this);
                return;
            }
            case 3: {
                SplashAdListener owner1 = (SplashAdListener) this.target;
                // While the ad cache is busy, the ad is queued through addPendingAd instead of
                // being shown.
                if (owner1.adCache.running) {
                    owner1.addPendingAd((tc) this.arg);
                    return;
                }
                // Only one splash is attached per listener; once splashShown is set, later
                // arrivals are dropped.
                if (owner1.splashShown) return;
                AdDispatcher adDispatcher3 = owner1.dispatcher;
                Activity activity2 = ActivityTracker.resolveActivity(adDispatcher3.activity, adDispatcher3.buttonId);
                // If the dispatcher is destroyed, no activity resolves, or the activity does not
                // match the plan's app id, the ad goes back through retryLoad.
                if (owner1.dispatcher.destroyed || activity2 == null || !AdSdkHolder.isSameAppId(activity2, owner1.plan.appId)) {
                    owner1.retryLoad((tc) this.arg);
                    return;
                }
                // The flag is set before the view is built, so a second task for this listener
                // stops at the splashShown check.
                owner1.splashShown = true;
                owner1.loadedAd = (tc) this.arg;
                // A full-screen black container (MATCH_PARENT in both directions) is laid over the
                // activity's content view to host the splash.
                owner1.splashView = new FrameLayout(activity2);
                owner1.splashView.setBackgroundColor(-16777216);
                owner1.splashView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                ViewGroup viewGroup = (ViewGroup) activity2.findViewById(android.R.id.content);
                // The app id is checked again just before attaching; on a mismatch the container
                // is never added.
                if (!AdSdkHolder.isSameAppId(activity2, owner1.plan.appId)) {
                    owner1.retryLoad((tc) this.arg);
                    return;
                }
                viewGroup.addView(owner1.splashView);
                // Recording the view in attachedViews lets the dispatcher find it again later.
                owner1.dispatcher.attachedViews.add(owner1.splashView);
                try {
                    ((tc) this.arg).showSplashView(owner1.splashView);
                }
                catch (RuntimeException runtimeException) {
                    // A show failure marks the splash closed and schedules a follow-up AdEventTask
                    // once through the ad cache.
                    owner1.splashClosed = true;
                    Log.w("tdavis", "\u5f00\u5c4f\u5c55\u793a\u5931\u8d25", runtimeException);
                    owner1.adCache.runOnce(new androidx.lifecycle.AdEventTask(this, 8), owner1.adSlotConfig);
                }
                return;
            }
            case 4: {
                WelcomeSplashAdListener welcomeSplashAdListener3 = (WelcomeSplashAdListener) this.target;
                if (welcomeSplashAdListener3.adCache.running) {
                    welcomeSplashAdListener3.addPendingAd((tc) this.arg);
                    return;
                }
                // Here failed is the guard set just before showing, so a later task for the same
                // listener returns at this check.
                if (welcomeSplashAdListener3.failed) return;
                WelcomeActivity currentActivity = welcomeSplashAdListener3.welcomeActivity;
                if (currentActivity.isFinishing() || welcomeSplashAdListener3.welcomeActivity.isDestroyed()
                        || !AdSdkHolder.isSameAppId(welcomeSplashAdListener3.welcomeActivity, welcomeSplashAdListener3.plan.appId)) {
                    welcomeSplashAdListener3.retryLoad((tc) this.arg);
                    return;
                }
                // The resolved activity must be the welcome activity itself; if any other activity
                // resolves, the ad is retried.
                Activity activity4 = ActivityTracker.resolveActivity(currentActivity, WelcomeActivity.getActiveWelcomeInterstitials(currentActivity));
                if (activity4 != welcomeSplashAdListener3.welcomeActivity) {
                    welcomeSplashAdListener3.retryLoad((tc) this.arg);
                    return;
                }
                welcomeSplashAdListener3.failed = true;
                welcomeSplashAdListener3.shownAd = (tc) this.arg;
                try {
                    // A false result from showWelcomeSplashViewForAd is treated like a failure and
                    // the ad is retried.
                    if (WelcomeActivity.showWelcomeSplashViewForAd(welcomeSplashAdListener3.welcomeActivity, welcomeSplashAdListener3.shownAd)) return;
                    welcomeSplashAdListener3.retryLoad((tc) this.arg);
                    return;
                }
                catch (RuntimeException runtimeException) {
                    // On an exception, clicked is set and the listener's nextStep is handed to
                    // runOnMainForActivity wrapped in an AdFlowStep.
                    welcomeSplashAdListener3.clicked = true;
                    Log.w("tdavis", "\u6b22\u8fce\u9875\u5f00\u5c4f\u5c55\u793a\u5f02\u5e38", runtimeException);
                    WelcomeActivity.runOnMainForActivity(welcomeSplashAdListener3.welcomeActivity,
                            new com.sigmob.sdk.base.network.AdFlowStep(9, welcomeSplashAdListener3, welcomeSplashAdListener3.nextStep, null));
                    return;
                }
            }
            case 5: {
                // The roles swap here: arg is the dispatcher and target is the payload.
                ResultDispatcher resultDispatcher = (ResultDispatcher) this.arg;
                resultDispatcher.dispatch((ResultPayload) this.target);
                return;
            }
        }
        // Reached only for type codes outside 0 to 5, because every case above returns.
        ActivityAwareTask activityAwareTask = (ActivityAwareTask) this.target;
        Activity activity = (Activity) this.arg;
        activityAwareTask.runWith(activity);
    }
}
