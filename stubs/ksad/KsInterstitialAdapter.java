// Stand-in for GroMore's Kuaishou interstitial adapter (the loaded ad and its mute setting).
package ksad;

import com.kwad.sdk.api.KsInterstitialAd;

public class KsInterstitialAdapter {
    public KsInterstitialAd interstitialAd;

    public boolean isMuted() {
        return false;
    }
}
