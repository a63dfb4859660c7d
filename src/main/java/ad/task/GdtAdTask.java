/*
 * Runs one of two actions on a GdtAdBridge's native ad, chosen by type: code 0 destroys the ad if
 * present, and any other code sends a win notification with the bridge's cpm truncated to int, so
 * 12.8 is sent as 12.
 */
package ad.task;

public final class GdtAdTask implements Runnable {
    public final int type;
    public final GdtAdBridge owner;

    public GdtAdTask(GdtAdBridge owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                if (this.owner.nativeAd == null) return;
                this.owner.nativeAd.destroy();
                return;
            }
            default: {
                GdtAdBridge gdtAdBridge = this.owner;
                gdtAdBridge.nativeAd.sendWinNotification((int) gdtAdBridge.getCpm());
            }
        }
    }
}
