package app.common;

import android.util.Log;

import org.json.JSONObject;

/**
 * Helpers of the ad config.
 */
public final class CommonUtils {

    public static boolean hasConfig(JSONObject config) {
        return config != null && config.optJSONObject("data") != null;
    }

    /** data.mode: "FORCE_DISABLE", "FORCE_ENABLE", or anything else for the normal checks. */
    public static String getConfigMode(JSONObject config) {
        JSONObject data = config == null ? null : config.optJSONObject("data");
        return data == null ? "" : data.optString("mode", "");
    }

    public static void logError(Throwable t) {
        Log.w("AdConfigUtil", "", t);
    }
}
