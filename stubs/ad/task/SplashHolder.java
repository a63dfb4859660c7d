// Stand-in for GroMore's GDT full-screen adapter holder (the loaded GDT ad waiting to be shown).
package ad.task;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

public class SplashHolder {
    public UnifiedInterstitialAD pendingAd;
}
