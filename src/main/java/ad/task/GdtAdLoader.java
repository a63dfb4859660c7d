/*
 * Starts one native ad request for a mediation slot and routes the SDK callbacks to one of the two
 * listeners it owns. loadAd stores the slot config, then builds either a template (express) ad
 * wired to expressListener or a self-rendered unified ad wired to unifiedListener. In both cases
 * the loader's adm string is passed only when server bidding is on. The listeners later read
 * slotValueSet, contextRef and bidding back from this object, and express ads are registered in
 * the shared static adMap keyed by their view.
 */
package ad.task;

import android.content.Context;

import com.bytedance.msdk.adapter.gdt.GdtNativeLoader;
import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeUnifiedAD;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class GdtAdLoader {
    /**
     * Shared by all loaders; it maps each express ad view to its wrapper so that view callbacks
     * can find it, and an entry is removed when its view closes.
     */
    public static final HashMap adMap = new HashMap();
    public boolean bidding;
    /**
     * Read by the unified listener; a null reference or a cleared referent leaves the created
     * bridge without a context.
     */
    public WeakReference contextRef;
    public final GdtExpressAdListener expressListener = new GdtExpressAdListener(this);
    public final GdtNativeLoader loader;
    public MediationAdSlotValueSet slotValueSet;
    public final GdtUnifiedAdListener unifiedListener;

    public GdtAdLoader(GdtNativeLoader gdtNativeLoader) {
        this.unifiedListener = new GdtUnifiedAdListener(this);
        this.loader = gdtNativeLoader;
    }

    public final void loadAd(Context context, MediationAdSlotValueSet mediationAdSlotValueSet) {
        // Stored before loading because the unified listener reads it when ads arrive.
        this.slotValueSet = mediationAdSlotValueSet;
        // Template (express) ads and self-rendered ads use different GDT loaders
        if (mediationAdSlotValueSet.isExpress()) {
            Context applicationContext = context.getApplicationContext();
            NativeExpressAD expressAD;
            if (this.loader.isServerBidding()) {
                // Width is -1 by default; a positive express width replaces it, truncated to int
                // (for example 320.9f gives 320), while height stays -2.
                ADSize aDSize = new ADSize(-1, -2);
                if (mediationAdSlotValueSet.getExpressWidth() > 0.0f) {
                    int n = (int) mediationAdSlotValueSet.getExpressWidth();
                    aDSize = new ADSize(n, -2);
                }
                String adnId = mediationAdSlotValueSet.getADNId();
                String adm = this.loader.getAdm();
                expressAD = new NativeExpressAD(applicationContext, aDSize, adnId, this.expressListener, adm);
            } else {
                ADSize aDSize = new ADSize(-1, -2);
                if (mediationAdSlotValueSet.getExpressWidth() > 0.0f) {
                    int n = (int) mediationAdSlotValueSet.getExpressWidth();
                    aDSize = new ADSize(n, -2);
                }
                String adnId = mediationAdSlotValueSet.getADNId();
                expressAD = new NativeExpressAD(applicationContext, aDSize, adnId, this.expressListener);
            }
            int maxVideoDuration = mediationAdSlotValueSet.getGdtMaxVideoDuration();
            int minVideoDuration = mediationAdSlotValueSet.getGdtMinVideoDuration();
            // A duration of zero or less leaves the matching setter uncalled.
            if (minVideoDuration > 0) {
                expressAD.setMinVideoDuration(minVideoDuration);
            }
            if (maxVideoDuration > 0) {
                expressAD.setMaxVideoDuration(maxVideoDuration);
            }
            // A video option of any other type, or null, falls back to a freshly built default
            // VideoOption.
            expressAD.setVideoOption(mediationAdSlotValueSet.getGdtVideoOption() instanceof VideoOption
                    ? (VideoOption) mediationAdSlotValueSet.getGdtVideoOption()
                    : new VideoOption.Builder().build());
            expressAD.loadAD(mediationAdSlotValueSet.getAdCount());
            return;
        }
        Context applicationContext = context.getApplicationContext();
        // Unified ads take the ADN id from the loader rather than from the slot config, and no
        // video option is set on them here.
        NativeUnifiedAD unifiedAD = this.loader.isServerBidding()
                ? new NativeUnifiedAD(applicationContext, this.loader.getAdnId(), this.unifiedListener, this.loader.getAdm())
                : new NativeUnifiedAD(applicationContext, this.loader.getAdnId(), this.unifiedListener);
        int maxVideoDuration = mediationAdSlotValueSet.getGdtMaxVideoDuration();
        int minVideoDuration = mediationAdSlotValueSet.getGdtMinVideoDuration();
        if (minVideoDuration > 0) {
            unifiedAD.setMinVideoDuration(minVideoDuration);
        }
        if (maxVideoDuration > 0) {
            unifiedAD.setMaxVideoDuration(maxVideoDuration);
        }
        unifiedAD.loadData(mediationAdSlotValueSet.getAdCount());
    }
}
