package app.sdk;

import android.util.Log;

import org.json.JSONObject;

/**
 * Helpers of the ad SDK holder.
 */
public final class CommonUtils {

    /** The config answer succeeded: code 0 (or absent) with a data object. */
    public static boolean isSuccess(JSONObject response) {
        return response != null && response.optInt("code", 0) == 0 && response.optJSONObject("data") != null;
    }

    public static void handleError(Throwable t) {
        Log.w("AdSdkHolder", "", t);
    }
}
