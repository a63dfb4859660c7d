// Stand-in for the GDT SDK's self-rendered feed ad loader (NativeUnifiedAD). Loads are never
// answered: no GDT network exists here.
package com.qq.e.ads.nativ;

import android.content.Context;

public class NativeUnifiedAD {
    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
    }

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener, String token) {
    }

    public void setMinVideoDuration(int seconds) {
    }

    public void setMaxVideoDuration(int seconds) {
    }

    public void loadData(int count) {
    }
}
