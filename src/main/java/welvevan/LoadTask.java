/*
 * Deferred load of one AdStep. run forwards the step's ad type and slot fields to
 * AdDispatcher.loadAd together with the strategy and waterfall callback.
 */
package welvevan;

import ad.task.PlaybackRunnable;

public final class LoadTask implements Runnable {

    public final AdDispatcher manager;
    public final AdStrategy strategy;
    public final AdStep step;
    public final AdWaterfall callback;
    public final String scene;
    public final int maxRuns;
    public final int retryCount;

    public LoadTask(AdDispatcher manager, AdStrategy strategy,
                    AdStep step, AdWaterfall callback, String scene, int maxRuns, int retryCount) {
        this.manager = manager;
        this.strategy = strategy;
        this.step = step;
        this.callback = callback;
        this.scene = scene;
        this.maxRuns = maxRuns;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        String adType = step.adType;
        String slotKey = step.slotKey;
        String slotId = step.slotId;
        String slotName = step.slotName;
        // The completion wraps this task, so the follow-up has access to maxRuns, retryCount and
        // the step.
        PlaybackRunnable task = new PlaybackRunnable(this, 3);
        manager.loadAd(strategy, adType, slotKey, slotId, slotName, callback, false, task);
    }
}
