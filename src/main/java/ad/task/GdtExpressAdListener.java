/*
 * Receives template-ad callbacks for a GdtAdLoader and converts them for the mediation loader. On
 * load it wraps each usable ad view in a GdtExpressNativeAd, fills a SparseArray of values keyed
 * by integer ids, and pushes them with notifyNativeValue. It then registers the wrapper in
 * GdtAdLoader.adMap and reports all collected bridge functions in a single notifyAdSuccess call.
 * Later exposure, render, click and close callbacks look the wrapper up in that shared map by
 * view, and a close removes the entry and destroys the view.
 */
package ad.task;

import android.util.SparseArray;

import com.bytedance.msdk.adapter.gdt.GdtNativeLoader;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import listener.IndexedListener;

public final class GdtExpressAdListener implements NativeExpressAD.NativeExpressADListener {
    public final GdtAdLoader owner;

    public GdtExpressAdListener(GdtAdLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void onNoAD(AdError adError) {
        GdtAdLoader adLoader = this.owner;
        // A null error is still reported as a failure, using a fixed code and message.
        if (adError != null) {
            adLoader.loader.notifyAdFailed(adError.getErrorCode(), adError.getErrorMsg());
        } else {
            adLoader.loader.notifyAdFailed(80001, "adError is null");
        }
    }

    @Override
    public final void onADLoaded(List list) {
        // A null or empty list is reported as a failure, and notifyAdSuccess is not called.
        if (list == null || list.size() == 0) {
            this.owner.loader.notifyAdFailed(80001, "list is empty");
            return;
        }
        ArrayList<Object> arrayList = new ArrayList<>();
        List<NativeExpressADView> list2 = (List<NativeExpressADView>) list;
        for (NativeExpressADView nativeExpressADView : list2) {
            // Views without bound data are skipped silently, so success can be reported with a
            // shorter list, or an empty one if every view is skipped.
            if (nativeExpressADView != null && nativeExpressADView.getBoundData() != null) {
                // A fresh bridge function is fetched for each ad; it is given to the wrapper and
                // also added to the success list.
                Function<SparseArray<Object>, Object> gmBridge = this.owner.loader.getGMBridge();
                HashMap adMap = GdtAdLoader.adMap;
                GdtAdLoader eGdtAdLoader10 = this.owner;
                GdtNativeLoader nativeLoader = eGdtAdLoader10.loader;
                boolean bidding = eGdtAdLoader10.bidding;
                GdtExpressNativeAd expressNativeAd = new GdtExpressNativeAd(nativeLoader, gmBridge);
                expressNativeAd.destroyed = false;
                IndexedListener mediaListener = new IndexedListener(expressNativeAd, 9);
                expressNativeAd.expressView = nativeExpressADView;
                expressNativeAd.adLoader = eGdtAdLoader10;
                expressNativeAd.bidding = bidding;
                Integer integer = 3;
                // Native values handed to the mediation bridge, keyed by protocol ids
                SparseArray<Object> array = new SparseArray<>();
                AdData boundData = nativeExpressADView.getBoundData();
                Integer integer1;
                // Pattern type 2 also installs the media listener and gives 5; only type 3 gives
                // 4; every other type gives 3. For example, type 7 gives 3.
                if (boundData.getAdPatternType() == 2) {
                    nativeExpressADView.setMediaListener(mediaListener);
                    integer1 = 5;
                    array.put(8060, integer1);
                } else if (boundData.getAdPatternType() == 4 || boundData.getAdPatternType() == 1
                        || boundData.getAdPatternType() != 3) {
                    array.put(8060, integer);
                } else {
                    integer1 = 4;
                    array.put(8060, integer1);
                }
                array.put(8033, Boolean.TRUE);
                array.put(8045, boundData.getTitle());
                array.put(8046, boundData.getDesc());
                // A throwable here stops the remaining puts in this block but not the keys written
                // after it.
                try {
                    array.put(8075, boundData.getExtraInfo());
                    HashMap map = new HashMap<>();
                    MapValues.put(map, 1001, boundData.getAdPatternType());
                    MapValues.put(map, 1009, boundData.getVideoDuration());
                    MapValues.put(map, 1012, boundData.getECPMLevel());
                    array.put(8564, map);
                } catch (Throwable e) {
                }
                array.put(8059, integer);
                // Client bidding sends the ecpm clamped at zero, so -1 becomes 0; multi bidding
                // sends the ecpm level instead; otherwise neither key is set.
                if (expressNativeAd.isClientBidding()) {
                    array.put(8016, Math.max(boundData.getECPM(), 0.0));
                } else if (expressNativeAd.isMultiBidding()) {
                    array.put(8058, boundData.getECPMLevel());
                }
                array.put(8033, Boolean.TRUE);
                expressNativeAd.notifyNativeValue(array);
                // The wrapper is registered after notifyNativeValue, so callbacks for this view
                // find it only from this point on.
                adMap.put(nativeExpressADView, expressNativeAd);
                arrayList.add(gmBridge);
            }
        }
        this.owner.loader.notifyAdSuccess(arrayList);
    }

    @Override
    public final void onADExposure(NativeExpressADView nativeExpressADView) {
        // Views with no registered wrapper are ignored; the render and click callbacks below use
        // the same lookup.
        HashMap adMap = GdtAdLoader.adMap;
        if (adMap != null) {
            GdtExpressNativeAd gdtExpressNativeAd = (GdtExpressNativeAd) adMap.get(nativeExpressADView);
            if (gdtExpressNativeAd != null) {
                gdtExpressNativeAd.notifyOnShowAd();
            }
        }
    }

    @Override
    public final void onRenderSuccess(NativeExpressADView nativeExpressADView) {
        HashMap adMap = GdtAdLoader.adMap;
        if (adMap != null) {
            GdtExpressNativeAd gdtExpressNativeAd = (GdtExpressNativeAd) adMap.get(nativeExpressADView);
            if (gdtExpressNativeAd != null) {
                gdtExpressNativeAd.notifyRenderSuccess(-1.0F, -2.0F);
            }
        }
    }

    @Override
    public final void onRenderFail(NativeExpressADView nativeExpressADView) {
        HashMap adMap = GdtAdLoader.adMap;
        if (adMap != null) {
            GdtExpressNativeAd gdtExpressNativeAd = (GdtExpressNativeAd) adMap.get(nativeExpressADView);
            if (gdtExpressNativeAd != null) {
                // Render failure passes the view itself, plus a fixed code and message, to the
                // wrapper.
                gdtExpressNativeAd.notifyRenderFail(nativeExpressADView, 80003, "渲染失败");
            }
        }
    }

    @Override
    public final void onADClicked(NativeExpressADView nativeExpressADView) {
        HashMap adMap = GdtAdLoader.adMap;
        if (adMap != null) {
            GdtExpressNativeAd gdtExpressNativeAd = (GdtExpressNativeAd) adMap.get(nativeExpressADView);
            if (gdtExpressNativeAd != null) {
                gdtExpressNativeAd.notifyOnClickAd();
            }
        }
    }

    @Override
    public final void onADClosed(NativeExpressADView nativeExpressADView) {
        HashMap adMap = GdtAdLoader.adMap;
        if (adMap != null) {
            GdtExpressNativeAd gdtExpressNativeAd = (GdtExpressNativeAd) adMap.get(nativeExpressADView);
            if (gdtExpressNativeAd != null) {
                // A close is reported as a dislike without a reason: first as a click with an
                // empty map, then as a select with index -1.
                gdtExpressNativeAd.notifyDislikeClick("gdt信息流模板dislike接口无关闭原因", new HashMap());
                gdtExpressNativeAd.notifyDislikeSelect(-1, "gdt信息流模板dislike接口无关闭原因");
            }
            // The entry is removed even when no wrapper was found, and the view is destroyed
            // afterwards so the static map no longer refers to it.
            adMap.remove(nativeExpressADView);
        }
        if (nativeExpressADView != null) {
            nativeExpressADView.destroy();
        }
    }

    /**
     * Leaving the app is not forwarded.
     */
    @Override
    public final void onADLeftApplication(NativeExpressADView nativeExpressADView) {
    }
}
