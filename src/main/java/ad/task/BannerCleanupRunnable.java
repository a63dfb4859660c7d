/*
 * Runs one of two banner actions chosen by kind. Kind 0 destroys the callback's banner view if
 * there is one; any other value sends a win notification with the callback's cpm truncated to int.
 */
package ad.task;

import com.qq.e.ads.banner2.UnifiedBannerView;

public final class BannerCleanupRunnable implements Runnable {

    public final int kind;
    public final BackCallback owner;

    public BannerCleanupRunnable(BackCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                UnifiedBannerView banner = this.owner.bannerView;
                if (banner != null) {
                    banner.destroy();
                }
                break;
            default:
                BackCallback callback = this.owner;
                // This branch has no null check, so bannerView must be set before it runs.
                callback.bannerView.sendWinNotification((int) callback.getCpm());
        }
    }

}
