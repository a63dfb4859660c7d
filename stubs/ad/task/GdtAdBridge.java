// Stand-in for GroMore's GDT self-rendered ad wrapper (GdtNativeAd: the GDT ad, the mediation
// bridge mGMAd, bidding flags and price); the first commit also calls it GdtUnifiedNativeAd.
package ad.task;

import android.content.Context;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.bytedance.msdk.adapter.gdt.GdtNativeLoader;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.util.function.Function;

public class GdtAdBridge {
    public final String tag = "TTMediationSDK_GDT";
    public final GdtNativeLoader loader;
    public final Function<SparseArray<Object>, Object> mGMAd;
    public boolean destroyed;
    public GdtNativeEventListener eventListener;
    public Context context;
    public NativeUnifiedADData nativeAd;
    public FrameLayout.LayoutParams logoParams;
    public VideoOption videoOption;
    public boolean bidding;

    public GdtAdBridge(GdtNativeLoader loader, Function<SparseArray<Object>, Object> bridge) {
        this.loader = loader;
        this.mGMAd = bridge;
    }

    public double getCpm() {
        return nativeAd == null ? 0 : Math.max(nativeAd.getECPM(), 0);
    }

    public boolean isClientBidding() {
        return bidding;
    }

    public boolean isMultiBidding() {
        return false;
    }

    public void notifyNativeValue(SparseArray<Object> values) {
    }
}
