package common;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Small shared helpers.
 */
public final class CommonUtils {

    /** A JSON value equals the int: Number compared by value, text parsed. */
    public static boolean areEqual(Object value, int expected) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == expected;
        }
        try {
            return value != null && Integer.parseInt(String.valueOf(value).trim()) == expected;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The feed ad slot of the config: the first enabled slot of adStrategyConfig.slots whose
     * adType is "feed" ({slotId, slotName}); null when there is none.
     */
    public static JSONObject getSlotObject(JSONObject config) {
        JSONObject data = config == null ? null : config.optJSONObject("data");
        JSONObject strategies = data == null ? null : data.optJSONObject("adStrategyConfig");
        JSONArray slots = strategies == null ? null : strategies.optJSONArray("slots");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject slot = slots.optJSONObject(i);
            if (slot != null && "feed".equals(slot.optString("adType")) && slot.optBoolean("enabled", true)
                    && !slot.optString("slotId").trim().isEmpty()) {
                return slot;
            }
        }
        return null;
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
