/*
 * Runs the feed controller's deferred work, chosen by action: 0 starts a load, 1 is the load or
 * render timeout and aborts, and any other value retries the one-time revenue report.
 */
package welvevan;

import android.content.Context;

import app.ads.AdSdkHolder;
import app.util.AdUtil;
import common.CommonUtils;

import org.json.JSONObject;

public final class FeedAdTask implements Runnable {
    public final int action;
    public final FeedAdController controller;

    public FeedAdTask(FeedAdController controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0: {
                final Context activity = controller.activity;
                // Most guards return quietly; only a failed isAlive check aborts the controller.
                if (!controller.enabled
                        && !controller.fixedWidth) return;
                if (controller.destroyed
                        || controller.closed) return;
                // loading blocks a second request when tryShow posts this task again.
                if (controller.loading) return;
                if (controller.container == null
                        && !controller.fixedWidth) return;
                if (!controller.isAlive()) {
                    controller.abort("\u4fe1\u606f\u6d41\u52a0\u8f7d\u524d\u51c6\u5165\u5df2\u5931\u6548");
                    return;
                }
                final JSONObject cfg = CommonUtils.getSlotObject(AdUtil.loadAdConfig(activity));
                if (cfg == null) return;
                if (!AdSdkHolder.init(activity.getApplicationContext())) return;
                String appId;
                synchronized (AdSdkHolder.class) {
                    appId = AdSdkHolder.appId;
                }
                // Slot values are captured here so refreshAd can later check that the mounted ad
                // still matches the current config.
                controller.adUnitId = appId;
                controller.slotId = cfg.optString("slotId");
                controller.slotName = cfg.optString("slotName");
                // loading and the 15-second timeout are set before the SDK readiness check, so the
                // timeout also covers waiting for SDK start-up.
                controller.loading = true;
                controller.handler.postDelayed(controller.timeoutTask, 15000L);
                // SDK 尚未就绪时先启动，回调后再请求
                if (!adsdk.AdSdk.instance.isSdkReady()) {
                    try { adsdk.SdkInitHelper.runWhenReady(new FeedAdCallback(controller)); }
                    catch (RuntimeException e) {
                        // A start-up failure aborts at once instead of waiting for the timeout.
                        controller.abort("SDK \u542f\u52a8\u5f02\u5e38\uff1a" + e.getClass().getSimpleName());
                    }
                    return;
                }
                controller.loadAd();
                break;
            }
            case 1: controller.abort("\u4fe1\u606f\u6d41\u52a0\u8f7d\u6216\u6e32\u67d3\u8d85\u65f6"); break;
            default: controller.reportRevenueIfShown(); break;
        }
    }
}
