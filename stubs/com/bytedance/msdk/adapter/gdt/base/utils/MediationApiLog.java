// Stand-in for GroMore's adapter logger (MediationApiLog.i), writing to logcat.
package com.bytedance.msdk.adapter.gdt.base.utils;

import android.util.Log;

public final class MediationApiLog {
    public static void i(String tag, String message) {
        Log.i(tag == null ? "TTMediationSDK" : tag, message);
    }
}
