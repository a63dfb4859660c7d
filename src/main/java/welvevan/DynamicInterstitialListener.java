/*
 * Receives the load outcome of one interstitial request and moves it to the main thread through
 * AdDispatcher.runOnMain. The public fields carry the request context to those posted tasks.
 * InterstitialShowTask later reaches this listener through the MultiTaskRunnable's first field to
 * read loaded and manager.
 */
package welvevan;

import android.util.Log;

import ad.core.AdLoadCallback;
import ad.task.MultiTaskRunnable;
import ad.task.PlaybackRunnable;

import com.byazt.va.AdHost;

import task.GuardedRunnable;

public final class DynamicInterstitialListener implements AdLoadCallback {

    /**
     * volatile, because it is read from the posted show task. While true, InterstitialShowTask
     * skips showing.
     */
    public volatile boolean loaded;
    public final AdDispatcher manager;
    public final GuardedRunnable onDone;
    public final AdStrategy strategy;
    public final String scene;
    public final boolean extra;
    public final String pageKey;
    public final String triggerType;
    public final String slotKey;
    public final AdWaterfall callback;
    public boolean failed;

    public DynamicInterstitialListener(AdDispatcher manager, GuardedRunnable runnable,
                                       AdStrategy strategy, String scene, boolean extra, String pageKey,
                                       String triggerType, String slotKey, AdWaterfall callback) {
        this.manager = manager;
        this.onDone = runnable;
        this.strategy = strategy;
        this.scene = scene;
        this.extra = extra;
        this.pageKey = pageKey;
        this.triggerType = triggerType;
        this.slotKey = slotKey;
        this.callback = callback;
        this.failed = false;
    }

    @Override
    public void onAdLoaded(AdHost mediation) {
        // onAdLoaded and onAdReady both post the same mode-3 task, so a single load can post twice
        // if both callbacks fire.
        MultiTaskRunnable task = new MultiTaskRunnable(3, this, mediation);
        manager.runOnMain(task);
    }

    @Override
    public void onAdReady(AdHost mediation) {
        MultiTaskRunnable task = new MultiTaskRunnable(3, this, mediation);
        manager.runOnMain(task);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w("AppLog", "dynamic interstitial load fail: " + errorCode + ", " + message);
        // Failure is logged here, and the follow-up is handed to PlaybackRunnable mode 4 on the
        // main thread.
        PlaybackRunnable task = new PlaybackRunnable(this, 4);
        manager.runOnMain(task);
    }
}
