package ad.core;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * Helpers for the ad strategy config.
 */
public final class CommonUtils {

    /** A config answer is usable when its code is 0 (or absent) and it carries data. */
    public static boolean isValidConfig(JSONObject response) {
        return response != null && response.optInt("code", 0) == 0 && response.optJSONObject("data") != null;
    }

    /** One key per slot and ad type: "slotKey#adType". */
    public static String buildSlotKey(String slotKey, String adType) {
        return slotKey + "#" + adType;
    }

    /** True for a Number (or numeric text) equal to expected, 1.0 included, 1.5 not. */
    public static boolean matchesNumber(Object value, int expected) {
        if (value == null) {
            return false;
        }
        try {
            return new BigDecimal(String.valueOf(value)).compareTo(BigDecimal.valueOf(expected)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A slot id is a non-blank string or a number. */
    public static boolean isNonEmptyId(Object value) {
        if (value instanceof Number) {
            return true;
        }
        return value instanceof String && !((String) value).trim().isEmpty();
    }
}
