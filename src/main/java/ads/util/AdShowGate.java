/*
 * Decides whether an ad may be shown by combining five checks: a switch that must equal 1, a
 * channel kill flag, a region time window, a version kill flag and an environment risk verdict.
 * Each config check reloads the ad config through AdUtil, and the checks run in that order with
 * short-circuit evaluation, so the risk detector is only initialized and refreshed once all config
 * checks pass. Missing config turns the switch off but lets the region and kill-flag checks pass.
 * The detector is a shared singleton whose flags and cached report are read and written under its
 * lock.
 */
package ads.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONObject;

import app.risk.detect.AdEnvRiskDetector;
import app.risk.detect.NetworkChangeCallback;
import app.risk.detect.RiskReport;
import app.util.AdUtil;

import common.CommonUtils;

/**
 * 广告展示前的二次校验：
 * 广告开关、渠道禁用、区域时段、版本禁用以及广告环境风险。
 */
public final class AdShowGate implements BooleanSupplier {
    /**
     * A null context makes getAdSwitch return 0, so getAsBoolean returns false without running the
     * other checks.
     */
    public final Context cachedContext;

    public AdShowGate(Context context) {
        this.cachedContext = context;
    }

    @Override
    public boolean getAsBoolean() {
        Context context = cachedContext;
        boolean allow;

        int adSwitch = getAdSwitch(context);
        if (adSwitch == 1
                && !isChannelAdDisabled(context)
                && canShowAdByRegionTime(context)
                && !isVersionAdDisabled(context)) {
            allow = isAdEnvSafe(context);
        } else {
            allow = false;
        }

        return allow;
    }

    /**
     * 读取 adSwitch，优先 data.adSwitch，其次顶层 adSwitch；缺失或出错时为 0。
     */
    private static int getAdSwitch(Context context) {
        if (context == null) {
            return 0;
        }
        JSONObject config = AdUtil.loadAdConfig(context);
        if (config == null) {
            return 0;
        }
        try {
            // data.adSwitch wins whenever the key exists, even if unparsable, and then the
            // top-level value is ignored. Numbers are truncated by intValue, e.g. 1.9 becomes 1,
            // and strings must be an exact integer since parseInt does not trim, so " 1" yields 0.
            JSONObject data = config.optJSONObject("data");
            if (data != null && data.has("adSwitch")) {
                Object value = data.get("adSwitch");
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                try {
                    return Integer.parseInt(String.valueOf(value));
                } catch (NumberFormatException e) {
                    Log.w("AdConfigUtil", "getAdSwitch: data.adSwitch not an int: " + value, e);
                    return 0;
                }
            } else if (config.has("adSwitch")) {
                Object value = config.get("adSwitch");
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                try {
                    return Integer.parseInt(String.valueOf(value));
                } catch (NumberFormatException e) {
                    Log.w("AdConfigUtil", "getAdSwitch: adSwitch not an int: " + value, e);
                    return 0;
                }
            }
            return 0;
        } catch (Exception e) {
            Log.w("AdConfigUtil", "getAdSwitch: json error while reading adSwitch", e);
            return 0;
        }
    }

    private static boolean isChannelAdDisabled(Context context) {
        if (context == null) {
            return false;
        }
        JSONObject config = AdUtil.loadAdConfig(context);
        if (config == null) {
            return false;
        }
        JSONObject data = config.optJSONObject("data");
        // Unlike adSwitch, the top-level value is used when the data key is missing or JSON null.
        // Booleans count as they are, numbers count when CommonUtils.areEqual matches them with 1,
        // and other values only when their trimmed text is "true" in any case or exactly "1".
        Object value = data != null ? data.opt("channelAdDisabled") : null;
        if (value == null || value == JSONObject.NULL) {
            value = config.opt("channelAdDisabled");
        }
        if (value == null || value == JSONObject.NULL) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return CommonUtils.areEqual(value, 1);
        }
        String text = String.valueOf(value).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    private static boolean canShowAdByRegionTime(Context context) {
        // A null context denies, but a missing config or matched region allows, so absent region
        // data never blocks ads.
        if (context == null) {
            Log.w("AdConfigUtil", "canShowAdByRegionTime: context is null, denying by default");
            return false;
        }
        JSONObject config = AdUtil.loadAdConfig(context);
        if (config == null) {
            return true;
        }
        JSONObject data = config.optJSONObject("data");
        JSONObject region = data != null ? data.optJSONObject("matchedRegion") : null;
        if (region == null) {
            region = config.optJSONObject("matchedRegion");
        }
        if (region == null) {
            return true;
        }
        // optString converts non-string values, so a numeric 0 also reads as "0" and disables ads
        // for the region.
        if ("0".equals(region.optString("adEnable", ""))) {
            return false;
        }
        String start = normalizeTime(region.optString("adStartTime", ""));
        String end = normalizeTime(region.optString("adEndTime", ""));
        return canShowAdForRange(start, end);
    }

    private static String normalizeTime(String value) {
        if (value != null) {
            value = value.trim();
        }
        // The literal text "null" in any case counts as no bound, the same as a blank value.
        if (value == null || value.isEmpty() || "null".equalsIgnoreCase(value)) {
            return null;
        }
        return value;
    }

    private static boolean canShowAdForRange(String start, String end) {
        long now = System.currentTimeMillis();
        if (start != null) {
            start = start.trim();
        }
        if (end != null) {
            end = end.trim();
        }
        if (start != null && start.isEmpty()) {
            start = null;
        }
        if (end != null && end.isEmpty()) {
            end = null;
        }
        if (start == null && end == null) {
            return true;
        }

        // A bound counts as a date when it contains yyyy-mm-dd, any T or Z character, or a sign
        // followed by hh:mm or hhmm; plain "22:00" matches none of these and takes the time-of-day
        // path.
        Pattern dateLike = Pattern.compile(".*(\\d{4}-\\d{2}-\\d{2}|T|Z|[+-]\\d{2}:?\\d{2}).*");
        boolean startIsDate = start != null && dateLike.matcher(start).matches();
        boolean endIsDate = end != null && dateLike.matcher(end).matches();

        if (!startIsDate && !endIsDate) {
            // 仅时刻：按当天已过毫秒数比较
            Integer startMs;
            Integer endMs;
            try {
                startMs = start != null ? AdUtil.parseTimeToMillis(start) : null;
                endMs = end != null ? AdUtil.parseTimeToMillis(end) : null;
            } catch (NumberFormatException e) {
                Log.w("AdConfigUtil",
                        "canShowAdForRange: invalid time-only format start=" + start + " end=" + end, e);
                return false;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(now);
            // Milliseconds since local midnight, e.g. 23:00:00.000 gives 82800000, on the same
            // scale as the parsed bounds.
            int nowMs = ((calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)) * 60
                    + calendar.get(Calendar.SECOND)) * 1000 + calendar.get(Calendar.MILLISECOND);
            boolean outside;
            // Bounds are inclusive. With start 22:00 and end 06:00 the window wraps, so 23:00 is
            // inside because it is not below the start, while 12:00 is outside because it is both
            // below 22:00 and above 06:00.
            if (startMs != null && endMs != null) {
                if (startMs <= endMs) {
                    outside = nowMs < startMs || nowMs > endMs;
                } else {
                    // 结束早于开始：时段跨越午夜
                    outside = nowMs < startMs && nowMs > endMs;
                }
            } else if (startMs != null) {
                outside = nowMs < startMs;
            } else {
                // Both bounds null already returned, so this branch covers an end-only window,
                // where times after the end are outside.
                outside = endMs == null || nowMs > endMs;
            }
            return !outside;
        }

        // If either bound looks like a date, both become Date values; a time-only bound here goes
        // through parseTimeOnly, and any parse failure denies the ad.
        Date startDate;
        Date endDate;
        try {
            if (start != null) {
                startDate = startIsDate ? AdUtil.parseIsoDate(start) : AdUtil.parseTimeOnly(start);
            } else {
                startDate = null;
            }
            if (end != null) {
                endDate = endIsDate ? AdUtil.parseIsoDate(end) : AdUtil.parseTimeOnly(end);
            } else {
                endDate = null;
            }
        } catch (ParseException e) {
            Log.w("AdConfigUtil", "canShowAdForRange: failed to parse start/end", e);
            return false;
        }
        if (startDate == null && endDate == null) {
            return true;
        }
        // An absent bound becomes the extreme long value so it never limits the comparison; the
        // inclusive and wrap-around rules match the time-only path but use absolute instants.
        long startTime = startDate != null ? startDate.getTime() : Long.MIN_VALUE;
        long endTime = endDate != null ? endDate.getTime() : Long.MAX_VALUE;
        boolean outside;
        if (startDate != null && endDate != null) {
            if (startTime <= endTime) {
                outside = now < startTime || now > endTime;
            } else {
                outside = now < startTime && now > endTime;
            }
        } else if (startDate != null) {
            outside = now < startTime;
        } else {
            outside = now > endTime;
        }
        return !outside;
    }

    private static boolean isVersionAdDisabled(Context context) {
        JSONObject config = AdUtil.loadAdConfig(context);
        JSONObject data = config == null ? null : config.optJSONObject("data");
        Object value = data != null ? data.opt("versionAdDisabled") : null;
        // Only a JSON boolean true under data disables ads; the string "true", the number 1 or a
        // top-level key are ignored, unlike channelAdDisabled.
        return Boolean.TRUE.equals(value);
    }

    /**
     * 首次调用时初始化风险检测并注册网络监听，随后以最新风险结果决定是否放行。
     */
    private static boolean isAdEnvSafe(Context context) {
        // The first call with an Application context attaches it to the shared detector, and later
        // calls reuse detector.application.
        AdEnvRiskDetector detector = AdEnvRiskDetector.SHARED;
        Application application = detector.application;
        if (application == null && context != null
                && context.getApplicationContext() instanceof Application) {
            application = (Application) context.getApplicationContext();
            detector.attach(application);
        }
        if (application != null) {
            boolean justInitialized = false;
            // The lock makes the static risk check run once across threads, and only the call that
            // ran it tries to register the network callback.
            synchronized (detector.lock) {
                if (!detector.staticRiskChecked) {
                    detector.checkStaticRisks(application);
                    detector.staticRiskChecked = true;
                    justInitialized = true;
                }
            }
            if (justInitialized) {
                synchronized (detector.lock) {
                    // If registration throws or no ConnectivityManager is returned, this is logged
                    // and, since justInitialized is never true again, not retried.
                    if (!detector.networkCallbackRegistered) {
                        try {
                            ConnectivityManager connectivityManager =
                                    (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
                            if (connectivityManager != null) {
                                connectivityManager.registerDefaultNetworkCallback(new NetworkChangeCallback(detector));
                                detector.networkCallbackRegistered = true;
                            }
                        } catch (RuntimeException | LinkageError e) {
                            Log.w("AdEnvRiskDetector", "无法注册网络风险监听", e);
                        }
                    }
                }
            }
        }
        // Runs on every call, even with no application attached, and the decision comes from the
        // cached report read under the lock; a flagged report blocks the ad.
        detector.refreshRisks();
        RiskReport report;
        synchronized (detector.lock) {
            report = (RiskReport) detector.resultCache.value;
        }
        return !report.flagged;
    }
}
