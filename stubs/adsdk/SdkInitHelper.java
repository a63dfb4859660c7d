// Stand-in for the CSJ SDK start call (TTAdSdk.start(callback); called u2.h0_2.b in the first commit): the start
// always succeeds, reported later on the main looper.
package adsdk;

import listener.Cacheable;

public final class SdkInitHelper {
    public static void runWhenReady(Cacheable callback) {
        AdStandIn.main().post(() -> {
            AdSdk.instance.ready = true;
            callback.success();
        });
    }
}
