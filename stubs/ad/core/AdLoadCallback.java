// Stand-in for the CSJ SDK's full-screen video load listener
// (TTAdNative.FullScreenVideoAdListener: loaded, cached, error); the first commit also calls it u2.z_2.
package ad.core;

import com.byazt.va.AdHost;

public interface AdLoadCallback {
    void onAdLoaded(AdHost ad);

    void onAdReady(AdHost ad);

    void onError(int code, String message);
}
