/*
 * Runnable that defers AdDispatcher.showWhenReady with the captured dispatcher, strategy,
 * waterfall callback, scene and count, so the call can be posted and run later.
 */
package welvevan;

public final class ShowTask implements Runnable {

    public final AdDispatcher manager;
    public final AdStrategy strategy;
    public final AdWaterfall callback;
    public final String scene;
    public final int count;

    public ShowTask(AdDispatcher manager, AdStrategy strategy, AdWaterfall callback, String scene, int count) {
        this.manager = manager;
        this.strategy = strategy;
        this.callback = callback;
        this.scene = scene;
        this.count = count;
    }

    @Override
    public void run() {
        AdDispatcher.showWhenReady(manager, strategy, callback, scene, count);
    }
}
