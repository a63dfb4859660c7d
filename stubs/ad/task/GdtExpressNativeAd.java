// Stand-in for GroMore's GDT express (template) ad wrapper (GdtNativeExpressAd: the GDT view,
// bidding flags and the notifications it forwards to the mediation layer).
package ad.task;

import android.util.SparseArray;
import android.view.View;

import com.bytedance.msdk.adapter.gdt.GdtNativeLoader;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.Map;
import java.util.function.Function;

public class GdtExpressNativeAd {
    public final GdtNativeLoader loader;
    public final Function<SparseArray<Object>, Object> bridge;
    public boolean destroyed;
    public NativeExpressADView expressView;
    public GdtAdLoader adLoader;
    public boolean bidding;

    public GdtExpressNativeAd(GdtNativeLoader loader, Function<SparseArray<Object>, Object> bridge) {
        this.loader = loader;
        this.bridge = bridge;
    }

    public boolean isClientBidding() {
        return bidding;
    }

    public boolean isMultiBidding() {
        return false;
    }

    public void notifyNativeValue(SparseArray<Object> values) {
    }

    /**
     * Every notify method here is empty, so shows, clicks, render results and dislikes reach no
     * mediation listener, unlike the real adapter, which passes them on.
     */
    public void notifyOnShowAd() {
    }

    public void notifyOnClickAd() {
    }

    public void notifyRenderSuccess(float width, float height) {
    }

    public void notifyRenderFail(View view, int code, String message) {
    }

    public void notifyDislikeClick(String reason, Map extra) {
    }

    public void notifyDislikeSelect(int index, String reason) {
    }
}
