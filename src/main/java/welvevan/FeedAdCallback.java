package welvevan;

import u2.e0_2;

/**
 * Both results are posted to the controller's handler, which runs on the main looper, so the
 * controller is only touched there.
 */
public final class FeedAdCallback implements e0_2, u2.y_2, u2.r_2 {
    public final FeedAdController controller;

    public FeedAdCallback(FeedAdController controller) {
        this.controller = controller;
    }

    @Override
    public void b(int code, String message) {
        controller.handler.post(new androidx.core.content.res.b_2(code, 10, this));
    }

    @Override
    public void success() {
        controller.handler.post(new androidx.lifecycle.c_2(this, 11));
    }
}
