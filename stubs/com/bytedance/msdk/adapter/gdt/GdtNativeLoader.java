// Stand-in for GroMore's GDT feed adapter loader (GdtNativeLoader: bidding type, ad id, adm, the
// mediation bridge and the result notifications).
package com.bytedance.msdk.adapter.gdt;

import android.util.SparseArray;

import java.util.List;
import java.util.function.Function;

public class GdtNativeLoader {
    public boolean isServerBidding() {
        return false;
    }

    public String getAdm() {
        return null;
    }

    public String getAdnId() {
        return null;
    }

    public Function<SparseArray<Object>, Object> getGMBridge() {
        return null;
    }

    public void notifyAdSuccess(List ads) {
    }

    public void notifyAdFailed(int code, String message) {
    }
}
