/*
 * Forwards a unified native ad's exposure and click events to the mediation callback held by its
 * GdtAdBridge, and logs most video lifecycle events under the bridge's tag. Each forwarded event
 * builds a new SparseArray through BridgeArgs.prepare with an event id and passes it to
 * mGMAd.apply. Errors, status changes, pause, resume and completion are ignored.
 */
package ad.task;

import android.util.SparseArray;

import com.bytedance.msdk.adapter.gdt.base.utils.MediationApiLog;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.comm.util.AdError;

import bridge.BridgeArgs;

public final class GdtNativeEventListener implements NativeADEventListener, NativeADMediaListener {
    public final GdtAdBridge adBridge;

    public GdtNativeEventListener(GdtAdBridge adBridge) {
        this.adBridge = adBridge;
    }

    @Override
    public final void onADExposed() {
        // Skipped when the bridge has no mediation callback, so the exposure is dropped rather
        // than queued.
        if (this.adBridge.mGMAd != null) {
            SparseArray<Object> rObjectCallBacks = new SparseArray<>();
            BridgeArgs.prepare(1008, rObjectCallBacks, -99999987, -99999985, Void.class);
            this.adBridge.mGMAd.apply(rObjectCallBacks);
        }
    }

    @Override
    public final void onADClicked() {
        if (this.adBridge.mGMAd != null) {
            SparseArray<Object> rObjectCallBacks = new SparseArray<>();
            // Same shape as the exposure handler, differing only in the event id passed to
            // prepare.
            BridgeArgs.prepare(1009, rObjectCallBacks, -99999987, -99999985, Void.class);
            this.adBridge.mGMAd.apply(rObjectCallBacks);
        }
    }

    /**
     * Ad errors are not reported onward.
     */
    @Override
    public final void onADError(AdError adError) {
    }

    @Override
    public final void onADStatusChanged() {
    }

    @Override
    public final void onVideoInit() {
        MediationApiLog.i(this.adBridge.tag, "onVideoInit: ");
    }

    @Override
    public final void onVideoLoading() {
        MediationApiLog.i(this.adBridge.tag, "onVideoLoading: ");
    }

    @Override
    public final void onVideoReady() {
        MediationApiLog.i(this.adBridge.tag, "onVideoReady");
    }

    @Override
    public final void onVideoStart() {
        MediationApiLog.i(this.adBridge.tag, "onVideoStart");
    }

    /**
     * Pause, resume and completion are neither logged nor forwarded.
     */
    @Override
    public final void onVideoPause() {
    }

    @Override
    public final void onVideoResume() {
    }

    @Override
    public final void onVideoCompleted() {
    }

    @Override
    public final void onVideoClicked() {
        MediationApiLog.i(this.adBridge.tag, "onVideoClicked");
    }

    @Override
    public final void onVideoStop() {
        MediationApiLog.i(this.adBridge.tag, "onVideoStop");
    }

    @Override
    public final void onVideoLoaded(int n) {
        MediationApiLog.i(this.adBridge.tag, "onVideoLoaded: ");
    }

    @Override
    public final void onVideoError(AdError adError) {
    }
}
