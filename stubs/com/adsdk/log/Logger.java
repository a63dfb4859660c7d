// Stand-in for the GroMore SDK's logger (Logger.log / logThrowable), writing to logcat.
package com.adsdk.log;

import android.util.Log;

public final class Logger {
    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logThrowable(Throwable t) {
        Log.w("TTMediationSDK", t);
    }
}
