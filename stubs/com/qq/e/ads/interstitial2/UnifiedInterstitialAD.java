// Stand-in for the GDT SDK's interstitial ad (UnifiedInterstitialAD).
package com.qq.e.ads.interstitial2;

import android.app.Activity;

import com.qq.e.ads.LiteAbstractAD;

public class UnifiedInterstitialAD extends LiteAbstractAD {
    public void show(Activity activity) {
    }

    public void sendWinNotification(int price) {
    }

    public void destroy() {
    }
}
