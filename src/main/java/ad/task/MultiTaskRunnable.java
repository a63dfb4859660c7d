/*
 * Dispatches small deferred jobs by kind, reading its two untyped fields as whatever types the
 * chosen branch casts to. Kind 0 and any unlisted kind show an interstitial in a given activity,
 * kind 1 initializes a listener with a config, and kind 2 shows a container ad into a view group.
 * Kind 3 decides whether a loaded full-screen video can still be shown, and otherwise tears it
 * down. Kinds 4 and 5 work through a ReadyGate's ready flag and pending slot: 4 opens the gate and
 * starts the pending loader once, while 5 runs a welcome step now or parks it.
 */
package ad.task;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.bytedance.msdk.adapter.gdt.base.config.MediationInitConfig;
import com.byazt.va.AdHost;
import com.dorrato.dgncamera.home.WorkDraft;
import com.kwad.sdk.api.KsVideoPlayConfig;

import adconst.ShowScene;
import welvevan.ActivityTracker;
import welvevan.AdDispatcher;
import welvevan.DynamicInterstitialListener;
import welvevan.InterstitialCallback;
import welvevan.InterstitialLoader;
import welvevan.WelcomeStepTask;
import app.ads.AdSdkHolder;
import app.util.AdUtil;
import gate.ReadyGate;
import ksad.KsInterstitialAdapter;

public final class MultiTaskRunnable implements Runnable {

    public final int kind;
    public final Object first;
    public final Object second;

    public MultiTaskRunnable(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GdtInterstitialAdapter adapter = (GdtInterstitialAdapter) first;
                Activity hostActivity = (Activity) second;
                adapter.showAd(hostActivity);
                // The activity is traced only after showAd returns.
                TaskTracer.trace(hostActivity, MultiTaskRunnable.class.getName());
                break;
            case 1:
                ((SliderListener) first).initialize((MediationInitConfig) second);
                break;
            case 2:
                ContainerAdAdapter containerAdapter = (ContainerAdAdapter) first;
                ViewGroup container = (ViewGroup) second;
                // Nothing happens when the adapter has no ad or no container is given.
                if (containerAdapter.ad != null && container != null) {
                    // Old children are cleared before every show.
                    container.removeAllViews();
                    Context context = container.getContext();
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                        // A container that already has a parent, or whose context is not an
                        // Activity, is shown into directly below.
                        if (container.getParent() == null) {
                            // A detached container is attached invisibly to the content view while the ad is shown into it.
                            if (content != null) {
                                container.setAlpha(0.0F);
                                content.addView(container);
                            }

                            // The container is removed and made opaque again as soon as showIn
                            // returns, so the temporary attachment lasts only for this call; if
                            // the content view is missing, the container is shown while still
                            // detached.
                            containerAdapter.showIn(container);
                            if (content != null) {
                                content.removeView(container);
                                container.setAlpha(1.0F);
                            }
                            // Returning skips the direct showIn below, so the ad is shown only
                            // once.
                            return;
                        }
                    }

                    containerAdapter.showIn(container);
                }
                break;
            case 3:
                DynamicInterstitialListener interstitialListener = (DynamicInterstitialListener) first;
                // A listener already marked failed is left alone, and every path below sets
                // failed, so this job acts at most once per listener.
                if (!interstitialListener.failed) {
                    AdDispatcher manager = interstitialListener.manager;
                    // If the dispatcher has been destroyed, the listener is marked failed and
                    // loaded, the host's mediation manager is destroyed, and onDone runs.
                    if (manager.destroyed) {
                        interstitialListener.failed = true;
                        interstitialListener.loaded = true;
                        AdUtil.destroyMediationManager((AdHost) second);
                        ((DynamicInterstitialListener) first).onDone.run();
                        return;
                    }

                    Activity tracked = ActivityTracker
                            .resolveActivity(manager.activity, manager.buttonId);
                    // Showing needs an activity that is not finishing or destroyed and whose app
                    // id matches the strategy's; otherwise control falls through to the cleanup
                    // after this block.
                    if (tracked != null && !tracked.isFinishing() && !tracked.isDestroyed()
                            && AdSdkHolder.isSameAppId(tracked, ((DynamicInterstitialListener) first).strategy.appId)) {
                        ((DynamicInterstitialListener) first).failed = true;
                        ((AdHost) second).setFullScreenVideoAdInteractionListener(
                                new WorkDraft(this, tracked));
                        if (!AdSdkHolder.isSameAppId(tracked,
                                ((DynamicInterstitialListener) first).strategy.appId)) {
                            ((DynamicInterstitialListener) first).loaded = true;
                            AdUtil.destroyMediationManager((AdHost) second);
                            ((DynamicInterstitialListener) first).onDone.run();
                            return;
                        }

                        // A RuntimeException from the show is logged and onDone runs; failed stays
                        // set and loaded is left unchanged.
                        try {
                            ((AdHost) second).showFullScreenVideoAd(tracked, ShowScene.CUSTOMIZE_SCENES,
                                    ((DynamicInterstitialListener) first).extra ? "dynamic_extra_interstitial" : "dynamic_interstitial");
                        } catch (RuntimeException e) {
                            Log.w("jdoe", "dynamic interstitial show exception", e);
                            ((DynamicInterstitialListener) first).onDone.run();
                        }
                        break;
                    }

                    ((DynamicInterstitialListener) first).failed = true;
                    ((DynamicInterstitialListener) first).loaded = true;
                    // This is the same teardown as in the destroyed case: the host's mediation
                    // manager is destroyed before onDone runs.
                    AdUtil.destroyMediationManager((AdHost) second);
                    ((DynamicInterstitialListener) first).onDone.run();
                    return;
                }
                break;
            case 4:
                ReadyGate loadGate = (ReadyGate) this.first;
                // The ready check starts the pending loader at most once, even if this job runs
                // again; pending must hold an InterstitialLoader.
                if (!loadGate.ready) {
                    loadGate.ready = true;
                    ((InterstitialLoader) loadGate.pending).load((InterstitialCallback) this.second);
                }
                break;
            case 5:
                WelcomeStepTask task = (WelcomeStepTask) this.second;
                ReadyGate stepGate = (ReadyGate) this.first;
                // Run now if the gate is already open, otherwise keep the task for later.
                if (stepGate.ready) {
                    task.run();
                    break;
                } else {
                    // A task stored here replaces any earlier task still pending.
                    stepGate.pending = task;
                    break;
                }
            default:
                KsInterstitialAdapter ksAdapter = (KsInterstitialAdapter) this.first;
                Activity showActivity = (Activity) this.second;
                // Nothing is shown without a loaded interstitial, and sound is enabled only when
                // the adapter is not muted.
                if (ksAdapter.interstitialAd != null) {
                    boolean muted = ksAdapter.isMuted();
                    KsVideoPlayConfig config = (new KsVideoPlayConfig.Builder()).videoSoundEnable(!muted).build();
                    ksAdapter.interstitialAd.showInterstitialAd(showActivity, config);
                }
        }
    }

}
