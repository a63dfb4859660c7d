/*
 * Answers one of two questions about an adapter's interstitial ad, chosen by kind. Kind 0 yields 2
 * if the ad exists and is valid, and 4 otherwise. Any other kind yields the ad's request_id extra
 * as a string. It yields null when there is no ad or no request_id entry, or when getExtraInfo or
 * toString throws, since the catch swallows every Throwable.
 */
package ad.task;

import com.qq.e.ads.LiteAbstractAD;

import java.util.concurrent.Callable;

public final class GdtRequestIdCallable implements Callable {

    public final int kind;
    public final GdtInterstitialAdapter owner;

    public GdtRequestIdCallable(GdtInterstitialAdapter owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0:
                LiteAbstractAD ad = this.owner.interstitialAd;
                return ad != null && ad.isValid() ? 2 : 4;
            default:
                GdtInterstitialAdapter adapter = this.owner;

                try {
                    LiteAbstractAD interstitial = adapter.interstitialAd;
                    if (interstitial != null) {
                        Object requestId = interstitial.getExtraInfo().get("request_id");
                        if (requestId != null) {
                            Object raw = requestId.toString();
                            return raw;
                        }
                    }
                } catch (Throwable ignored) {
                }
                return null;
        }
    }

}
