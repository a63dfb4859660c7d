/*
 * Holds one watermark setup and moves it between memory and JSON: toJson writes every field,
 * fromJson rebuilds a config and throws JSONException on any out-of-range value, and copy chains
 * the two. resolveTime and formatDate turn camera metadata or manual input into a time string.
 * buildText joins that time with the visible, filled-in template fields, and validate refuses
 * settings that are invalid or would draw nothing.
 */
package com.dorrato.dgncamera.home;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 水印业务配置对象：保存水印设置，
 * 负责配置校验、JSON转换和水印文字生成。
 */
public final class WatermarkConfig {

    /** 模板分类名称。 */
    public static final String[] CATEGORIES = {"通用记录", "工程", "物流", "考勤", "物业巡检", "生活"};

    /** 快捷模板定义：字段名称决定用户需要填写的内容。 */
    public static final RecordTemplate[] TEMPLATES = {
            new RecordTemplate("日常记录", 0, new String[]{"记录标题", "地点（手填）"}),
            new RecordTemplate("时间记录", 0, new String[0]),
            new RecordTemplate("事项备忘", 0, new String[]{"事项", "备注"}),
            new RecordTemplate("工程记录", 1, new String[]{"施工内容", "施工单位", "地点（手填）"}),
            new RecordTemplate("施工巡查", 1, new String[]{"巡查项目", "检查结果", "地点（手填）"}),
            new RecordTemplate("验收记录", 1, new String[]{"验收项目", "验收意见", "地点（手填）"}),
            new RecordTemplate("安全检查", 1, new String[]{"检查区域", "问题记录"}),
            new RecordTemplate("装货记录", 2, new String[]{"货物", "数量", "车牌（手填）"}),
            new RecordTemplate("卸货记录", 2, new String[]{"货物", "卸货地点（手填）"}),
            new RecordTemplate("到达记录", 2, new String[]{"到达地点（手填）", "车牌（手填）"}),
            new RecordTemplate("运输交接", 2, new String[]{"交接事项", "交接人"}),
            new RecordTemplate("上班记录", 3, new String[]{"地点（手填）"}),
            new RecordTemplate("下班记录", 3, new String[]{"备注"}),
            new RecordTemplate("个人出勤", 3, new String[]{"姓名", "事项"}),
            new RecordTemplate("设备巡检", 4, new String[]{"设备名称", "检查结果"}),
            new RecordTemplate("保洁记录", 4, new String[]{"区域", "完成情况"}),
            new RecordTemplate("维修记录", 4, new String[]{"维修事项", "处理结果"}),
            new RecordTemplate("旅行记录", 5, new String[]{"记录标题", "地点（手填）"}),
            new RecordTemplate("生活日记", 5, new String[]{"今日心情", "备注"}),
            new RecordTemplate("活动记录", 5, new String[]{"活动名称", "参与者"})
    };

    public int quality = 95;
    /**
     * Index into TEMPLATES; the default 3 is the 工程记录 template, which matches the title set by the
     * constructor.
     */
    public int template = 3;
    public boolean titleVisible = true;
    public String title;
    /**
     * 0 takes the time from camera metadata, 1 parses manual, and 2 shows no time; fromJson
     * rejects anything else.
     */
    public int timeMode = 0;
    public String manual = "";
    /**
     * Keys are the field names of the current template in template order, and buildText follows
     * that order when emitting lines.
     */
    public final LinkedHashMap<String, String> fieldValues = new LinkedHashMap<>();
    public final HashSet<String> hiddenFields = new HashSet<>();
    public String image = "";
    public int color = -15039;
    public int position = 0;
    public float size = 1.0f;
    public float opacity = 0.8f;
    public boolean png = false;

    public WatermarkConfig() {
        title = "工程记录";
        // Seeds an empty value for each field of template 3, so a fresh config already has the
        // three 工程记录 fields.
        for (String field : (String[]) TEMPLATES[template].fields) {
            fieldValues.put(field, "");
        }
    }

    /** 按严格格式解析时间，无法完整解析时返回空串。 */
    public static String formatDate(String dateString, boolean exifFormat) {
        // Cheap shape checks run first: the string must match the pattern for its format exactly,
        // and a year of 0000 is rejected outright.
        if (dateString == null || !dateString.matches(exifFormat
                ? "[0-9]{4}:[0-9]{2}:[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}"
                : "[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}")
                || dateString.startsWith("0000")) {
            return "";
        }
        SimpleDateFormat input = new SimpleDateFormat(exifFormat
                ? "yyyy:MM:dd HH:mm:ss" : "yyyy-MM-dd HH:mm", Locale.ROOT);
        // Non-lenient parsing rejects dates the pattern lets through, such as month 13 or
        // 2023-02-30.
        input.setLenient(false);
        // Parsing and formatting both use UTC, so the wall-clock value is reprinted with no zone
        // shift; for example, 2024:05:06 07:08:09 becomes 2024-05-06, a Chinese weekday name, then
        // 07:08.
        input.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date date = input.parse(dateString, position);
        // The index check makes sure the whole string was consumed, not just a prefix.
        if (date == null || position.getIndex() != dateString.length()) {
            return "";
        }
        SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd E HH:mm", Locale.CHINA);
        output.setTimeZone(TimeZone.getTimeZone("UTC"));
        return output.format(date);
    }

    /** 从JSON恢复配置，并完整校验取值范围。 */
    public static WatermarkConfig fromJson(JSONObject saved) throws JSONException {
        WatermarkConfig config = new WatermarkConfig();
        config.quality = saved.optInt("quality", 95);
        if (config.quality < 1 || config.quality > 100) throw new JSONException("JPG质量无效");
        // template is the only required key: getInt throws if it is absent or not a number, while
        // the other keys fall back to defaults.
        config.template = saved.getInt("template");
        if (config.template < 0 || config.template >= TEMPLATES.length) throw new JSONException("模板无效");
        String title = saved.optString("title", TEMPLATES[config.template].title);
        if (title.length() > 200) throw new JSONException("水印文字过长");
        config.title = title;
        config.titleVisible = saved.optBoolean("titleVisible", true);
        config.timeMode = saved.optInt("timeMode");
        String manual = saved.optString("manual");
        if (manual.length() > 30) throw new JSONException("水印文字过长");
        config.manual = manual;
        config.fieldValues.clear();
        JSONObject values = saved.optJSONObject("fields");
        // Only the loaded template's fields are read, so extra keys under fields are ignored and
        // missing ones become empty strings.
        for (String field : (String[]) TEMPLATES[config.template].fields) {
            String value = values == null ? "" : values.optString(field);
            if (value.length() > 200) throw new JSONException("水印文字过长");
            config.fieldValues.put(field, value);
        }
        JSONArray hidden = saved.optJSONArray("hidden");
        if (hidden != null) {
            for (int i = 0; i < hidden.length(); i++) {
                // Hidden names that are not fields of this template are dropped.
                if (config.fieldValues.containsKey(hidden.getString(i))) {
                    config.hiddenFields.add(hidden.getString(i));
                }
            }
        }
        config.image = saved.optString("image");
        if (!config.image.isEmpty() && !config.image.matches("[a-f0-9-]{36}")) {
            throw new JSONException("图片水印标识无效");
        }
        // The OR forces the alpha byte to 0xff, so a stored 0x00ff0000 loads as the opaque
        // 0xffff0000.
        config.color = saved.optInt("color", -15039) | 0xff000000;
        config.position = saved.optInt("position");
        config.size = (float) saved.optDouble("size", 1);
        config.opacity = (float) saved.optDouble("opacity", 0.8);
        config.png = saved.optBoolean("png");
        // The isFinite tests keep NaN out, because NaN fails both comparisons and would otherwise
        // pass the size and opacity range checks.
        if (config.timeMode < 0 || config.timeMode > 2 || config.position < 0 || config.position > 3
                || !Float.isFinite(config.size) || config.size < 0.5f || config.size > 1.5f
                || !Float.isFinite(config.opacity) || config.opacity < 0.2f || config.opacity > 1f) {
            throw new JSONException("水印参数无效");
        }
        return config;
    }

    /** 拼接时间和未隐藏的非空字段，生成水印文字。 */
    public final String buildText(String metadataText) {
        StringBuilder text = new StringBuilder();
        String time = resolveTime(metadataText);
        if (!time.isEmpty()) text.append(time);
        for (Map.Entry<String, String> field : fieldValues.entrySet()) {
            if (hiddenFields.contains(field.getKey()) || field.getValue().trim().isEmpty()) continue;
            if (text.length() > 0) text.append('\n');
            // The label loses its （手填） marker and the value is trimmed; for example, 地点（手填） with
            // value " A区 " yields the line 地点：A区, placed after the time and any earlier fields
            // with a newline between them.
            text.append(field.getKey().replace("（手填）", "")).append("：")
                    .append(field.getValue().trim());
        }
        return text.toString();
    }

    /** 通过JSON往返生成完整副本。 */
    public final WatermarkConfig copy() {
        try {
            // The round trip throws only if the current values break fromJson's rules, for example
            // a title over 200 characters, and that is rethrown as IllegalStateException.
            return fromJson(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 转换为JSON对象。 */
    public final JSONObject toJson() throws JSONException {
        JSONObject fields = new JSONObject();
        for (Map.Entry<String, String> field : fieldValues.entrySet()) {
            fields.put(field.getKey(), field.getValue());
        }
        return new JSONObject()
                .put("quality", quality)
                .put("template", template)
                .put("title", title)
                .put("titleVisible", titleVisible)
                .put("timeMode", timeMode)
                .put("manual", manual)
                .put("fields", fields)
                .put("hidden", new JSONArray(hiddenFields))
                .put("color", color)
                .put("position", position)
                .put("size", size)
                .put("opacity", opacity)
                .put("png", png)
                .put("image", image);
    }

    /** 统一生成写进照片的时间文本。 */
    public final String resolveTime(String camera) {
        // Any timeMode other than 1 or 2 falls through to the camera value, parsed in the
        // colon-separated EXIF-style format.
        if (timeMode == 2) return "";
        if (timeMode == 1) return formatDate(manual, false);
        return formatDate(camera, true);
    }

    /**
     * Checks run in order and the first failure throws IllegalArgumentException with a user-facing
     * message: quality first, then a parsable manual time, then that at least something will be
     * drawn.
     */
    public final void validate() {
        if (quality < 1 || quality > 100) throw new IllegalArgumentException("JPG质量应为1～100");
        // In mode 1 the argument is ignored, so this only tests whether manual parses.
        if (timeMode == 1 && resolveTime("").isEmpty()) {
            throw new IllegalArgumentException("请填写有效时间：yyyy-MM-dd HH:mm");
        }
        // 标题、时间、字段和图片都不会显示时，不允许继续。
        if ((!titleVisible || title.trim().isEmpty())
                && timeMode == 2 && buildText("").isEmpty() && image.isEmpty()) {
            // Reached only when the title is hidden or blank, there is no time, no visible filled
            // field and no image.
            throw new IllegalArgumentException("请至少保留一项水印内容");
        }
    }
}
