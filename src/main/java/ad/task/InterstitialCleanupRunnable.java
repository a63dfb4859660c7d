/*
 * Acts on an adapter's interstitial ad, chosen by kind. Kind 0 destroys the ad and clears the
 * field; any other value sends a win notification using the adapter's cpm truncated to int.
 */
package ad.task;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

public final class InterstitialCleanupRunnable implements Runnable {

    public final int kind;
    public final GdtInterstitialAdapter owner;

    public InterstitialCleanupRunnable(GdtInterstitialAdapter owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GdtInterstitialAdapter adapter = this.owner;
                UnifiedInterstitialAD ad = adapter.interstitialAd;
                if (ad != null) {
                    ad.destroy();
                    // Clearing the field makes a second cleanup run do nothing.
                    adapter.interstitialAd = null;
                }
                break;
            default:
                GdtInterstitialAdapter winner = this.owner;
                winner.interstitialAd.sendWinNotification((int) winner.getCpm());
        }
    }

}
