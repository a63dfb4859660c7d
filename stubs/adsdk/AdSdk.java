// Stand-in for the CSJ ad SDK entry (TTAdSdk: isSdkReady, getAdManager); the first commit also calls it
// u2.g0_2.a. Ready once SdkInitHelper.runWhenReady has started it.
package adsdk;

public final class AdSdk {
    public static final AdSdk instance = new AdSdk();
    volatile boolean ready;

    public boolean isSdkReady() {
        return ready;
    }

    public AdManager getAdManager() {
        return AdManager.INSTANCE;
    }
}
