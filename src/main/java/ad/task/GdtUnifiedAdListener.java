/*
 * Handles self-rendered ad results for a GdtAdLoader. For each non-null ad in a loaded batch it
 * builds a GdtAdBridge carrying the ad, an event listener, the loader's context, logo layout
 * params, a video option and the bidding flag. It then fills a SparseArray of integer-keyed values
 * from the ad and its app info and pushes it with notifyNativeValue. All bridge functions are
 * reported together in one notifyAdSuccess call, while an empty batch or onNoAD becomes
 * notifyAdFailed.
 */
package ad.task;

import android.content.Context;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.bytedance.msdk.adapter.gdt.GdtNativeLoader;
import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedADAppMiitInfo;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

public final class GdtUnifiedAdListener implements NativeADUnifiedListener {
    public final GdtAdLoader owner;

    public GdtUnifiedAdListener(GdtAdLoader owner) {
        this.owner = owner;
    }

    @Override
    public final void onADLoaded(List list) {
        // A null or empty batch fails with a fixed code, and no bridges are created.
        if (list == null || list.size() <= 0) {
            this.owner.loader.notifyAdFailed(80001, "\u8bf7\u6c42\u6210\u529f\uff0c\u4f46\u65e0\u5e7f\u544a\u53ef\u7528");
            return;
        }
        ArrayList<Object> arrayList = new ArrayList<Object>();
        List<NativeUnifiedADData> list2 = (List<NativeUnifiedADData>) list;
        for (NativeUnifiedADData data : list2) {
            // Null entries are skipped, so the success list can be shorter than the batch.
            if (data == null) continue;
            Function<SparseArray<Object>, Object> gmBridge = this.owner.loader.getGMBridge();
            // Default options are replaced only when the slot config holds a VideoOption; the logo
            // params likewise stay null unless the config holds FrameLayout.LayoutParams.
            VideoOption videoOption = new VideoOption.Builder().build();
            MediationAdSlotValueSet slotValueSet = this.owner.slotValueSet;
            Context context = null;
            FrameLayout.LayoutParams layoutParams;
            if (slotValueSet != null) {
                Object logoParams = slotValueSet.getGdtNativeLogoParams();
                layoutParams = logoParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) logoParams : null;
                if (this.owner.slotValueSet.getGdtVideoOption() instanceof VideoOption) {
                    videoOption = (VideoOption) this.owner.slotValueSet.getGdtVideoOption();
                }
            } else {
                layoutParams = null;
            }
            // contextRef may be unset or cleared, in which case the bridge gets a null context.
            Reference contextRef = this.owner.contextRef;
            if (contextRef != null) {
                context = (Context) contextRef.get();
            }
            GdtAdLoader eGdtAdLoader = this.owner;
            GdtNativeLoader nativeLoader = eGdtAdLoader.loader;
            boolean bidding = eGdtAdLoader.bidding;
            GdtAdBridge unifiedNativeAd = new GdtAdBridge(nativeLoader, gmBridge);
            unifiedNativeAd.destroyed = false;
            // The event listener holds this bridge, so its exposure and click callbacks reach this
            // bridge's mGMAd.
            unifiedNativeAd.eventListener = new GdtNativeEventListener(unifiedNativeAd);
            unifiedNativeAd.context = context;
            unifiedNativeAd.nativeAd = data;
            unifiedNativeAd.logoParams = layoutParams;
            unifiedNativeAd.videoOption = videoOption;
            unifiedNativeAd.bidding = bidding;
            Integer integer = 3;
            Integer integer1 = 4;
            // Native values handed to the mediation bridge, keyed by protocol ids
            SparseArray<Object> array = new SparseArray<>();
            NativeUnifiedADAppMiitInfo appMiitInfo = data.getAppMiitInfo();
            // When app info is absent, none of the app keys are set; package size is stored twice,
            // once raw and once cast to int.
            if (appMiitInfo != null) {
                array.put(8056, appMiitInfo.getAppName());
                array.put(8057, appMiitInfo.getAuthorName());
                array.put(8078, appMiitInfo.getPackageSizeBytes());
                array.put(8047, (int) appMiitInfo.getPackageSizeBytes());
                array.put(8079, appMiitInfo.getPermissionsUrl());
                array.put(8080, appMiitInfo.getPrivacyAgreement());
                array.put(8081, appMiitInfo.getVersionName());
                // If the description URL lookup throws, that key is skipped and the app keys
                // already written stay in place.
                try {
                    array.put(8551, appMiitInfo.getDescriptionUrl());
                } catch (Throwable e) {
                }
            }
            array.put(8045, data.getTitle());
            array.put(8046, data.getDesc());
            array.put(8061, data.getCTAText());
            array.put(8048, data.getIconUrl());
            array.put(8050, data.getImgUrl());
            array.put(8052, data.getPictureWidth());
            array.put(8051, data.getPictureHeight());
            array.put(8053, data.getImgList());
            array.put(8082, (double) data.getAppScore());
            // The title is written under two keys.
            array.put(8049, data.getTitle());
            // A throwable here drops the remaining extra-info entries but not the keys written
            // after this block.
            try {
                array.put(8075, data.getExtraInfo());
                HashMap map = new HashMap<>();
                MapValues.put(map, 1001, data.getAdPatternType());
                MapValues.put(map, 1002, data.isAppAd());
                MapValues.put(map, 1003, data.isWeChatCanvasAd());
                MapValues.put(map, 1004, data.getAppStatus());
                MapValues.put(map, 1005, data.getProgress());
                MapValues.put(map, 1006, data.getDownloadCount());
                MapValues.put(map, 1007, data.getAppScore());
                MapValues.put(map, 1008, data.getAppPrice());
                MapValues.put(map, 1009, data.getVideoDuration());
                MapValues.put(map, 1010, data.getPictureWidth());
                MapValues.put(map, 1011, data.getPictureHeight());
                MapValues.put(map, 1012, data.getECPMLevel());
                MapValues.put(map, 1013, data.getButtonText());
                array.put(8564, map);
            } catch (Throwable e) {
            }
            array.put(8055, data.isAppAd());
            // The bidding rule matches template ads: clamped ecpm for client bidding, ecpm level
            // for multi bidding.
            if (unifiedNativeAd.isClientBidding()) {
                array.put(8016, Math.max(data.getECPM(), 0.0));
            } else if (unifiedNativeAd.isMultiBidding()) {
                array.put(8058, data.getECPMLevel());
            }
            // Only pattern types 1 to 4 set this key: 2 gives 5, 1 or 4 give 3, 3 gives 4, and any
            // other type leaves it unset, unlike template ads.
            if (data.getAdPatternType() == 2) {
                array.put(8060, 5);
            } else if (data.getAdPatternType() != 4 && data.getAdPatternType() != 1) {
                if (data.getAdPatternType() == 3) {
                    array.put(8060, integer1);
                }
            } else {
                array.put(8060, integer);
            }
            // App ads get 4 and all others 3, whereas template ads always get 3.
            if (data.isAppAd()) {
                array.put(8059, integer1);
            } else {
                array.put(8059, integer);
            }
            // False here, where template ads set true.
            array.put(8033, Boolean.FALSE);
            unifiedNativeAd.notifyNativeValue(array);
            arrayList.add(gmBridge);
        }
        this.owner.loader.notifyAdSuccess(arrayList);
    }

    @Override
    public final void onNoAD(AdError adError) {
        GdtAdLoader eGdtAdLoader = this.owner;
        // A null error is still reported as a failure, with a fixed code and message.
        if (adError != null) {
            eGdtAdLoader.loader.notifyAdFailed(adError.getErrorCode(), adError.getErrorMsg());
        } else {
            eGdtAdLoader.loader.notifyAdFailed(80001, "\u8bf7\u6c42\u5931\u8d25");
        }
    }
}
