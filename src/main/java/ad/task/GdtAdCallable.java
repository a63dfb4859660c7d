/*
 * Answers one of two queries about a GdtAdBridge's native ad, chosen by type: code 0 returns 4
 * when the ad is missing or no longer valid and 2 otherwise, and any other code returns the ad's
 * request_id extra as a string, or null when the ad or the entry is absent.
 */
package ad.task;

import java.util.concurrent.Callable;

public final class GdtAdCallable implements Callable {
    public final int type;
    public final GdtAdBridge owner;

    public GdtAdCallable(GdtAdBridge owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        switch (this.type) {
            case 0: {
                return this.owner.nativeAd == null || !this.owner.nativeAd.isValid() ? 4 : 2;
            }
            default: {
                GdtAdBridge gdtAdBridge = this.owner;
                // Any throwable from getExtraInfo or the map lookup yields null instead of
                // propagating.
                try {
                    if (gdtAdBridge.nativeAd == null) return null;
                    Object obj = gdtAdBridge.nativeAd.getExtraInfo().get("request_id");
                    if (obj == null) return null;
                    return obj.toString();
                }
                catch (Throwable throwable) {
                    return null;
                }
            }
        }
    }
}
