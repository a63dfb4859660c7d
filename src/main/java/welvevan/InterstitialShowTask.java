/*
 * Main-thread step that shows a loaded interstitial and reports its value. run proceeds only when
 * all of these hold: the listener in host.saved has loaded false, its dispatcher is not destroyed,
 * host.dir is false whenever afterClose is set, and the shared flag in host.context flips from
 * false to true. It then increments the dispatcher's showCount, reads the show eCPM from the
 * AdHost, and hands everything to AdDispatcher.requestAd.
 */
package welvevan;

import android.app.Activity;
import android.util.Log;

import ad.mediation.EcpmInfo;
import ad.task.MultiTaskRunnable;

import com.byazt.va.AdHost;
import com.dorrato.dgncamera.home.WorkDraft;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

import task.GuardedRunnable;

public final class InterstitialShowTask implements Runnable {

    public final WorkDraft host;
    public final AdStrategy strategy;
    public final String scene;
    public final boolean extra;
    public final AdHost mediation;
    public final Activity activity;
    public final String pageKey;
    public final String triggerType;
    public final String slotKey;
    public final AdWaterfall callback;
    public final GuardedRunnable onDone;

    public InterstitialShowTask(WorkDraft host, AdStrategy strategy, String scene,
                                boolean extra, AdHost mediation, Activity activity, String pageKey,
                                String triggerType, String slotKey, AdWaterfall callback, GuardedRunnable onDone) {
        this.host = host;
        this.strategy = strategy;
        this.scene = scene;
        this.extra = extra;
        this.mediation = mediation;
        this.activity = activity;
        this.pageKey = pageKey;
        this.triggerType = triggerType;
        this.slotKey = slotKey;
        this.callback = callback;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        WorkDraft host = this.host;
        AdStrategy strategy = this.strategy;
        String scene = this.scene;
        boolean extra = this.extra;
        AdHost mediation = this.mediation;
        Activity activity = this.activity;
        String pageKey = this.pageKey;
        String triggerType = this.triggerType;
        String slotKey = this.slotKey;
        AdWaterfall callback = this.callback;
        GuardedRunnable onDone = this.onDone;
        // after_close 模式下已关闭则不再展示；showStarted 保证只展示一次
        if (!((DynamicInterstitialListener) ((MultiTaskRunnable) host.saved).first).loaded
                && !((DynamicInterstitialListener) ((MultiTaskRunnable) host.saved).first).manager.destroyed
                && (!strategy.afterClose || !((AtomicBoolean) host.dir).get())
                && ((AtomicBoolean) host.context).compareAndSet(false, true)) {
            ((DynamicInterstitialListener) ((MultiTaskRunnable) host.saved).first).manager.showCount++;
            // Reaching this point means this run won the compareAndSet. Any later run sharing the
            // same host flag, such as a second post from the listener, does nothing.
            Log.i("AppLog", "dynamic interstitial show: " + scene + ", extra=" + extra);
            // Stays null when there is no mediation manager, no show eCPM, or a non-numeric eCPM
            // string. requestAd still runs with the null.
            EcpmPair ecpmPair = null;
            try {
                // This outer catch covers failures of the mediation calls themselves. The inner
                // catch covers only parsing.
                if (mediation.getMediationManager() != null) {
                    EcpmInfo showEcpm = mediation.getMediationManager().getShowEcpm();
                    if (showEcpm != null) {
                        try {
                            String ecpm = showEcpm.getEcpm();
                            BigDecimal decimal = new BigDecimal(ecpm);
                            // Revenue is the eCPM with its decimal point moved five places left.
                            // For example, "1234.5" gives 0.012345.
                            ecpmPair = new EcpmPair(decimal, decimal.movePointLeft(5));
                        } catch (RuntimeException ex) {
                            Log.e("AppLog", "dynamic ad parse ecpm failed", ex);
                        }
                    }
                }
            } catch (RuntimeException ex) {
                Log.w("AppLog", "插屏收益读取失败", ex);
            }
            AdDispatcher.requestAd(
                    ((DynamicInterstitialListener) ((MultiTaskRunnable) host.saved).first).manager,
                    activity, ecpmPair, strategy, pageKey, triggerType, slotKey, callback, extra);
            // In after_close mode, onDone is not run here.
            if (!strategy.afterClose) {
                onDone.run();
            }
        }
    }
}
