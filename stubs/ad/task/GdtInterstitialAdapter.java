// Stand-in for GroMore's GDT interstitial adapter (GdtInterstitialLoader: the GDT ad, its price,
// show).
package ad.task;

import android.app.Activity;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

public class GdtInterstitialAdapter {
    public UnifiedInterstitialAD interstitialAd;

    public double getCpm() {
        return 0;
    }

    public void showAd(Activity activity) {
        if (interstitialAd != null) interstitialAd.show(activity);
    }
}
