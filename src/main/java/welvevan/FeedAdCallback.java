package welvevan;

import java.util.List;

import listener.Cacheable;

/**
 * Every result is posted to the controller's handler, which runs on the main looper, so the
 * controller is only touched there.
 */
public final class FeedAdCallback implements Cacheable, u2.y_2, u2.r_2 {
    public final FeedAdController controller;

    public FeedAdCallback(FeedAdController controller) {
        this.controller = controller;
    }

    @Override
    public void onFailed(int code, String message) {
        controller.handler.post(new androidx.core.content.res.SessionStep(code, 10, this));
    }

    @Override
    public void success() {
        controller.handler.post(new androidx.lifecycle.AdEventTask(this, 11));
    }

    /**
     * The first loaded ad becomes the controller's ad and is rendered into its container.
     */
    @Override
    public void onFeedAdLoad(List ads) {
        controller.handler.post(() -> {
            if (ads == null || ads.isEmpty()) {
                controller.abort("\u4fe1\u606f\u6d41\u65e0\u5e7f\u544a");
                return;
            }
            u2.r0 ad = (u2.r0) ads.get(0);
            if (controller.closed || controller.destroyed) {
                ad.destroy();
                return;
            }
            controller.adHolder = ad;
            new FeedRenderer(controller, this).onRenderSuccess(ad);
        });
    }
}
