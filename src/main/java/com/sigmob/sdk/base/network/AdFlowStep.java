/*
 * Runnable whose kind selects one step of the ad flow to continue, reading owner, first and second
 * with a different type for each kind. The page-trigger step checks the dispatcher before it runs
 * the queued load. The interstitial-close step acts once per listener. The splash-failure steps
 * pass a recovery action and a continuation to the listener's adCache.runOnce.
 */
package com.sigmob.sdk.base.network;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import ad.task.MultiTaskRunnable;
import app.editor.draft.DraftStore;
import app.util.AdUtil;
import com.byazt.va.AdHost;
import com.byazt.va.tc;
import com.dorrato.dgncamera.home.WorkDraft;
import welvevan.AdDispatcher;
import welvevan.AdStrategy;
import welvevan.InterstitialLoader;
import welvevan.SplashAdListener;
import welvevan.WelcomeSplashAdListener;

/**
 * Runnable merged by R8 (app code in a library package). Kind 5: the SDK started for a page-ad
 * trigger, its load runs if the page may still show ads. 6: a page interstitial closed. 7: a page
 * splash failed, the flow goes on. 8 and 9: the welcome splash failed (to load, or to show), the
 * sequence goes on.
 */
public final class AdFlowStep implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public AdFlowStep(int kind, Object owner, Object first, Object second) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: {
                DraftStore action = (DraftStore) owner;
                // For kind 5 the dispatcher is kept in the DraftStore's third field, and first
                // holds the pending key.
                AdDispatcher dispatcher = (AdDispatcher) action.third;
                if (dispatcher.destroyed || !AdUtil.isAdEnabled(dispatcher.activity)) {
                    // Drops the pending key so the queued load in second never runs.
                    dispatcher.removePendingKey((String) first);
                    return;
                }
                ((Runnable) second).run();
                return;
            }
            case 6: {
                WorkDraft listener = (WorkDraft) owner;
                // after_close: the flow goes on once the interstitial is closed.
                if (((AtomicBoolean) listener.dir).compareAndSet(false, true)) {
                    // The mediation manager of the listener's host is destroyed whether or not the
                    // flow continues.
                    AdUtil.destroyMediationManager((AdHost) ((MultiTaskRunnable) listener.saved).second);
                    if (((AdStrategy) first).afterClose) {
                        ((Runnable) second).run();
                    }
                }
                return;
            }
            case 7: {
                SplashAdListener listener = (SplashAdListener) owner;
                listener.adCache.runOnce(() -> {
                    listener.addPendingAd((tc) first);
                    FrameLayout view = listener.splashView;
                    // The splash view is removed only while it is still attached to a ViewGroup
                    // parent.
                    if (view != null && view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }, (Runnable) second);
                return;
            }
            case 8: {
                WelcomeSplashAdListener listener = (WelcomeSplashAdListener) owner;
                // Kind 8 records the failed ad as pending, and its continuation starts the
                // InterstitialLoader held in second.
                listener.adCache.runOnce(() -> listener.addPendingAd((tc) first),
                        () -> ((InterstitialLoader) second).load(null));
                return;
            }
            // Handles kind 9 and any other kind. Here first is the loader, and the recovery action
            // clears and hides the splash container.
            default: {
                WelcomeSplashAdListener listener = (WelcomeSplashAdListener) owner;
                listener.adCache.runOnce(() -> {
                    FrameLayout overlay = listener.splashContainer;
                    if (overlay != null) {
                        overlay.removeAllViews();
                        overlay.setVisibility(View.GONE);
                    }
                }, () -> ((InterstitialLoader) first).load(null));
                return;
            }
        }
    }
}
