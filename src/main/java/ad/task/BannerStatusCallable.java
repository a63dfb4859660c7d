/*
 * Answers one of two questions about a callback's banner view, chosen by kind. Kind 0 returns the
 * integer 2 when the view exists and reports valid, and 4 otherwise. Any other kind returns the
 * view's request_id extra as a string. It returns null when there is no view or no such entry, or
 * when reading it throws, because every Throwable is swallowed.
 */
package ad.task;

import com.qq.e.ads.banner2.UnifiedBannerView;

import java.util.concurrent.Callable;

public final class BannerStatusCallable implements Callable {

    public final int kind;
    public final BackCallback owner;

    public BannerStatusCallable(BackCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object call() {
        switch (kind) {
            case 0:
                UnifiedBannerView banner = this.owner.bannerView;
                return banner != null && banner.isValid() ? 2 : 4;
            default:
                BackCallback callback = this.owner;

                try {
                    UnifiedBannerView view = callback.bannerView;
                    if (view != null) {
                        Object requestId = view.getExtraInfo().get("request_id");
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
