// Stand-in for the CSJ SDK's ad loader (TTAdNative). Each load answers on the main looper: with
// one ad (loaded, then rendered/cached on a later turn of the looper), or with an error when the
// slot (code) id is empty.
package adsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;

import ad.core.AdLoadCallback;
import com.byazt.va.AdHost;
import com.byazt.va.tc;
import com.byazt.va.v_2;

public final class AdNativeLoader {
    static final int SLOT_ERROR = 40006;
    final Context context;

    AdNativeLoader(Context context) {
        this.context = context;
    }

    public void loadSplashAd(AdRequest request, SplashCallback callback, int timeoutMillis) {
        if (TextUtils.isEmpty(request.codeId)) {
            AdStandIn.main().post(() -> callback.onLoadFail(new v_2(SLOT_ERROR, "slot id is empty")));
            return;
        }
        tc ad = new tc();
        AdStandIn.main().post(() -> {
            callback.onAdLoaded(ad);
            AdStandIn.main().post(() -> callback.onAdShown(ad));
        });
    }

    public void loadFullScreenVideoAd(AdRequest request, AdLoadCallback callback) {
        if (TextUtils.isEmpty(request.codeId)) {
            AdStandIn.main().post(() -> callback.onError(SLOT_ERROR, "slot id is empty"));
            return;
        }
        AdHost ad = new AdHost();
        AdStandIn.main().post(() -> {
            callback.onAdLoaded(ad);
            AdStandIn.main().post(() -> callback.onAdReady(ad));
        });
    }

    public void loadFeedAd(AdRequest request, u2.y_2 callback) {
        if (TextUtils.isEmpty(request.codeId)) {
            AdStandIn.main().post(() -> callback.onFailed(SLOT_ERROR, "slot id is empty"));
            return;
        }
        AdStandIn.main().post(() -> callback.onFeedAdLoad(Collections.singletonList(new u2.r0(context))));
    }
}
