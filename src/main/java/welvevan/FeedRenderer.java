package welvevan;

/**
 * Render result of the loaded feed ad: a rendered ad ends the load, is marked showing with its
 * revenue pending, and is mounted in the controller's container.
 */
public final class FeedRenderer implements u2.r_2 {
    public final FeedAdController controller;
    public final FeedAdCallback listener;

    public FeedRenderer(FeedAdController controller, FeedAdCallback listener) {
        this.controller = controller;
        this.listener = listener;
    }

    public void onRenderSuccess(u2.r0 ad) {
        if (ad != controller.adHolder) {
            return;
        }
        controller.handler.removeCallbacks(controller.timeoutTask);
        controller.loading = false;
        controller.showing = true;
        controller.pendingRevenue = true;
        controller.refreshAd();
    }
}
