// Stand-in for the GDT SDK's express ad view (NativeExpressADView).
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

import com.qq.e.comm.pi.AdData;

public class NativeExpressADView extends FrameLayout {
    AdData boundData;

    public NativeExpressADView(Context context) {
        super(context);
    }

    /**
     * Null here; GDT's view returns its ad's data.
     */
    public AdData getBoundData() {
        return boundData;
    }

    public void setMediaListener(NativeADMediaListener listener) {
    }

    public void destroy() {
    }
}
