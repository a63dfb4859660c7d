// Stand-in for the CSJ SDK's splash load listener (TTAdNative.CSJSplashAdListener: loaded,
// rendered, render failed, load failed).
package adsdk;

import com.byazt.va.tc;
import com.byazt.va.v_2;

public interface SplashCallback {
    void onAdLoaded(tc ad);

    void onAdShown(tc ad);

    void onRenderFail(tc ad, v_2 error);

    void onLoadFail(v_2 error);
}
