// Stand-in for the CSJ SDK's splash interaction listener (CSJSplashAd.SplashAdListener: click,
// show, close).
package adsdk;

import com.byazt.va.tc;

public interface SplashInteractionListener {
    void onClick();

    void onShow(tc ad);

    void onClose(int closeType);
}
