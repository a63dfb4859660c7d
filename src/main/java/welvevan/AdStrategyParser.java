/*
 * Turns a server JSON response into an AdStrategy for one page and trigger, or null when any gate
 * fails. buildStrategy checks the master switch and the page and button lists, then indexes
 * enabled slots by composite key. It keeps the strategies that match the request, sorts them with
 * SortComparator and takes the first. From that strategy it builds AdStep objects from adSequence,
 * run limits from frequency, and AdGroupConfig groups holding RevenueTier thresholds from
 * revenueExtraDisplayRules. toPageKey separately maps activity class names to page keys.
 */
package welvevan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ad.core.CommonUtils;

public abstract class AdStrategyParser {

    public static final String[] PAGE_KEYS = {"home_activity", "image_tools_tab", "works_tab", "my_tab"};

    // 页面（及按钮）在列表中被显式禁用时返回 false
    public static boolean isPageEnabled(JSONArray rules, String pageKey, String buttonKey) {
        // A null list means nothing is disabled, so the method returns true.
        for (int idx = 0; rules != null && idx < rules.length(); idx++) {
            JSONObject item = rules.optJSONObject(idx);
            // The enabled field defaults to true, so only an explicit false disables. With
            // buttonKey null, any entry for the page matches whatever its buttonKey is. Example:
            // [{pageKey:"works_tab",enabled:false}] with pageKey "works_tab" returns false.
            if (item != null && pageKey.equals(item.optString("pageKey"))
                    && (buttonKey == null || buttonKey.equals(item.optString("buttonKey")))
                    && !item.optBoolean("enabled", true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * pageKey and triggerType must be non-null. buttonKey must be non-null for button_click and
     * fromPageKey for return_from_page, since each is dereferenced with equals.
     */
    public static AdStrategy buildStrategy(String pageKey, String triggerType,
                                           String buttonKey, String fromPageKey, JSONObject response) {
        if (!CommonUtils.isValidConfig(response)) {
            return null;
        }
        JSONObject data = response != null ? response.optJSONObject("data") : null;
        JSONObject config = data != null ? data.optJSONObject("adStrategyConfig") : null;
        // Unlike slots and pages, the master switch defaults to false, so a config without
        // "enabled" yields no strategy.
        if (config == null || !config.optBoolean("enabled", false)) {
            return null;
        }
        // Passing a null buttonKey means any disabled entry for the page blocks every trigger type
        // on it.
        if (!isPageEnabled(config.optJSONArray("pages"), pageKey, null)) {
            return null; // 页面被禁用
        }
        if ("button_click".equals(triggerType)
                && !isPageEnabled(config.optJSONArray("buttons"), pageKey, buttonKey)) {
            return null; // 按钮被禁用
        }
        JSONArray slotArray = config.optJSONArray("slots");
        // Keys come from CommonUtils.buildSlotKey(slotKey, adType), so one slotKey under two ad
        // types gives two entries. A later slot with an identical key replaces the earlier one.
        // Slots with no slotKey or with enabled:false are left out.
        HashMap slotIndex = new HashMap();
        if (slotArray != null) {
            for (int idx = 0; idx < slotArray.length(); idx++) {
                JSONObject slot = slotArray.optJSONObject(idx);
                if (slot != null && slot.optBoolean("enabled", true)) {
                    String slotKey = slot.optString("slotKey", "");
                    if (!slotKey.isEmpty()) {
                        slotIndex.put(CommonUtils.buildSlotKey(slotKey, slot.optString("adType")), slot);
                    }
                }
            }
        }
        JSONArray candidates = config.optJSONArray("strategies");
        JSONObject best = null;
        if (candidates != null) {
            ArrayList matches = new ArrayList();
            for (int idx = 0; idx < candidates.length(); idx++) {
                JSONObject item = candidates.optJSONObject(idx);
                // A strategy entry must opt in with enabled:true, because here the default is
                // false.
                if (item == null || !item.optBoolean("enabled", false)) {
                    continue;
                }
                if (!pageKey.equals(item.optString("pageKey", ""))
                        || !triggerType.equals(item.optString("triggerType", ""))) {
                    continue;
                }
                if ("button_click".equals(triggerType)
                        && !buttonKey.equals(item.optString("buttonKey", ""))) {
                    continue;
                }
                if ("return_from_page".equals(triggerType)) {
                    // 回流机会：fromPageKey 须一致才纳入候选
                    if (!fromPageKey.equals(item.optString("fromPageKey", ""))) {
                        continue;
                    }
                    // rerunOnReturn 开关：仅显式开启才纳入候选
                    Object rerunValue = item.opt("rerunOnReturn");
                    boolean enabled;
                    if (rerunValue instanceof Boolean) {
                        enabled = ((Boolean) rerunValue).booleanValue();
                    } else if (rerunValue instanceof Number) {
                        enabled = CommonUtils.matchesNumber(rerunValue, 1);
                    } else {
                        String raw = rerunValue != null ? String.valueOf(rerunValue).trim() : "";
                        enabled = "true".equalsIgnoreCase(raw) || "1".equals(raw);
                    }
                    if (!enabled) {
                        continue;
                    }
                }
                matches.add(item);
            }
            if (!matches.isEmpty()) {
                // When several strategies match, SortComparator(0) alone decides which one wins.
                Collections.sort(matches, new SortComparator(0));
                best = (JSONObject) matches.get(0);
            }
        }
        if (best == null) {
            return null;
        }

        JSONArray sequence = best.optJSONArray("adSequence");
        ArrayList steps = new ArrayList();
        if (sequence != null) {
            for (int idx = 0; idx < sequence.length(); idx++) {
                JSONObject stepJson = sequence.optJSONObject(idx);
                if (stepJson == null) {
                    continue;
                }
                String adType = stepJson.optString("adType", "");
                // An unsupported ad type drops only this step, not the whole strategy.
                if (!"splash".equals(adType)
                        && !"interstitial".equals(adType)) {
                    continue; // 仅支持开屏/插屏
                }
                String slotKey = stepJson.optString("slotKey", "");
                JSONObject slot = (JSONObject) slotIndex.get(CommonUtils.buildSlotKey(slotKey, adType));
                // The referenced slot must be in the index, enabled, and declare the same adType
                // as the step.
                if (slot == null || !slot.optBoolean("enabled", true)
                        || !adType.equals(slot.optString("adType", ""))) {
                    continue;
                }
                String slotId = slot.optString("slotId", "");
                // slotId is read as a string but validated on its raw JSON value.
                if (!CommonUtils.isNonEmptyId(slot.opt("slotId"))) {
                    continue; // slotId 无效则跳过该步骤
                }
                int delay = stepJson.optInt("delayAfterPreviousSeconds", 0);
                // Negative delays are clamped to 0, and a missing delay is 0.
                if (delay < 0) {
                    delay = 0;
                }
                // The fallback stepId uses the 1-based position in the raw array, counting skipped
                // entries. For example, the third element becomes "step_3" even if the first two
                // were dropped.
                steps.add(new AdStep(stepJson.optString("stepId", "step_" + (idx + 1)),
                        adType, delay, slotKey, slotId, slot.optString("slotName", "")));
            }
        }
        if (steps.isEmpty()) {
            return null; // 全部步骤失效（如 slot 禁用/缺失）
        }

        JSONObject frequency = best.optJSONObject("frequency");
        int maxRun = frequency != null ? frequency.optInt("pageLifecycleMaxRun", 1) : 1;
        // Both limits are clamped: a pageLifecycleMaxRun of 0 or less becomes 1, and a negative
        // minIntervalSeconds becomes 0.
        if (maxRun < 1) {
            maxRun = 1;
        }
        int minIntervalSeconds = frequency != null ? frequency.optInt("minIntervalSeconds", 0) : 0;
        if (minIntervalSeconds < 0) {
            minIntervalSeconds = 0;
        }
        String strategyAppId = data != null ? data.optString("appId", "") : "";
        // Without a strategyId, a button_click strategy on works_tab gets
        // "works_tab_button_click".
        String strategyId = best.optString("strategyId", pageKey + "_" + triggerType);
        String strategyAppKey = config.optString("appKey", "");
        // A missing configVersion gives the string "null", because String.valueOf receives a null
        // Object.
        String strategyConfigVersion = String.valueOf(config.opt("configVersion"));
        // Only the exact string "after_close" enables this mode. Any other value, including a
        // non-string, leaves it false.
        boolean afterClose = "after_close".equals(best.opt("interstitialDisplayMode"));

        // 额外展示档位（可选）：解析 revenueExtraDisplayRules → AdGroupConfig 列表
        JSONArray rules = best.optJSONArray("revenueExtraDisplayRules");
        ArrayList extraConfigs = new ArrayList();
        if (rules != null) {
            // An ad type is recorded only after its group is accepted (see the add after the tier
            // loop). A rejected first rule therefore lets a later rule of the same type through.
            // Since only splash and interstitial pass, there are at most two groups.
            Set seenTypes = new LinkedHashSet();
            for (int ri = 0; ri < rules.length(); ri++) {
                JSONObject rule = rules.optJSONObject(ri);
                if (rule == null) {
                    continue;
                }
                String adType = rule.optString("adType", "");
                if (!"splash".equals(adType)
                        && !"interstitial".equals(adType)) {
                    continue; // 额外展示仅开屏/插屏，非法 adType 剔除对应广告组
                }
                if (seenTypes.contains(adType)) {
                    continue; // 同 adType 仅取首个广告组（去重）
                }
                String extraSlotKey = rule.optString("extraSlotKey", "");
                JSONObject extraSlot = (JSONObject) slotIndex.get(CommonUtils.buildSlotKey(extraSlotKey, adType));
                if (extraSlot == null || !extraSlot.optBoolean("enabled", true)) {
                    continue; // 引用缺失/禁用 → 剔除对应广告组
                }
                String slotAdType = extraSlot.optString("adType", "");
                // The id is trimmed for storage, but validity is checked on the raw value.
                String extraSlotId = extraSlot.optString("slotId", "").trim();
                if (!adType.equals(slotAdType) || !CommonUtils.isNonEmptyId(extraSlot.opt("slotId"))) {
                    continue; // adType 不符/slotId 无效 → 剔除对应广告组
                }
                JSONArray tierArray = rule.optJSONArray("tiers");
                ArrayList tiers = new ArrayList();
                if (tierArray != null) {
                    for (int ti = 0; ti < tierArray.length(); ti++) {
                        JSONObject tier = tierArray.optJSONObject(ti);
                        if (tier == null || !tier.has("revenueThreshold")) {
                            continue;
                        }
                        // optInt truncates fractions, so the raw value is also compared with the
                        // truncated count through CommonUtils.matchesNumber.
                        int count = tier.optInt("extraDisplayCount", 0);
                        if (count < 1 || count > 5
                                || !CommonUtils.matchesNumber(tier.opt("extraDisplayCount"), count)) {
                            continue; // 次数须为 1~5 的整数，否则丢弃该档位
                        }
                        try {
                            // Both numbers and numeric strings parse. A threshold of 0 is kept,
                            // while "-1" or "abc" drops the tier. Tiers keep their JSON order and
                            // are not sorted here.
                            BigDecimal threshold = new BigDecimal(String.valueOf(tier.opt("revenueThreshold")));
                            if (threshold.signum() >= 0) {
                                tiers.add(new RevenueTier(threshold, count));
                            }
                        } catch (RuntimeException ex) {
                            // 非法数字丢弃该档位
                        }
                    }
                }
                if (tiers.isEmpty()) {
                    continue; // 该广告组档位全不可用 → 剔除该广告组
                }
                extraConfigs.add(new AdGroupConfig(adType, extraSlotKey, extraSlotId,
                        extraSlot.optString("slotName", ""), tiers));
                seenTypes.add(adType);
            }
        }
        AdStrategy strategy = new AdStrategy(strategyConfigVersion, strategyId, strategyAppId,
                maxRun, minIntervalSeconds, afterClose, steps, extraConfigs);
        // The constructor takes no appKey, so it is assigned afterwards.
        strategy.appKey = strategyAppKey;
        return strategy;
    }

    // 将 com.dorrato.dgncamera.home. 下的 Activity 类名映射为页面键，其余返回 null
    public static String toPageKey(String cls) {
        // Only the part after the last dot is matched. For example, a class in the home package
        // named GifMakerActivity maps to "gif_maker_activity", and an unlisted or nested class
        // name returns null.
        if (cls == null || !cls.startsWith("com.dorrato.dgncamera.home.")) {
            return null;
        }
        int dot = cls.lastIndexOf('.');
        switch (cls.substring(dot + 1)) {
            case "GifResultActivity":   return "gif_result_activity";
            case "AboutActivity":         return "about_activity";
            case "ToolDraftsActivity":   return "tool_drafts_activity";
            case "ToolSaveSettingsActivity":   return "tool_save_settings_activity";
            case "SettingsActivity":      return "settings_activity";
            case "WatermarkAssetsActivity":  return "watermark_assets_activity";
            case "ToolPhotoPickerActivity": return "tool_photo_picker_activity";
            case "BatchWatermarkActivity":      return "batch_watermark_activity";
            case "AlbumCollageActivity":      return "album_collage_activity";
            case "WatermarkPresetsActivity":   return "watermark_presets_activity";
            case "ImageCompressionActivity":    return "image_compression_activity";
            case "WorkDetailActivity": return "work_detail_activity";
            case "WatermarkFavoritesActivity": return "watermark_favorites_activity";
            case "GifMakerActivity":       return "gif_maker_activity";
            case "ImageEditorActivity":         return "image_editor_activity";
            case "HelpActivity":          return "help_activity";
            default:                      return null;
        }
    }

}
