/*
 * Holds one annotation layer's normalized position, style and stroke data, and converts it to and
 * from JSON. fromJson reads untrusted input and throws JSONException for a malformed id, an
 * unknown kind, out-of-range floats, overlong text or bad stroke points. toJson writes only the
 * fields that belong to the layer's kind: position fields for kinds 0 and 1, text fields for 0,
 * sticker for 1, and points, width and shape for 2 and 3, with effect only for 3.
 */
package com.dorrato.dgncamera.home;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 一项标注图层，可与 JSON 互相转换。 */
public final class AnnotationLayer {

    public String id = UUID.randomUUID().toString();
    public int kind;
    public String text = "";
    public int color = 0xFFFFC541;
    public float x = 0.5f;
    public float y = 0.5f;
    public float size = 0.055f;
    public float scale = 1f;
    public float angle;
    public float boxWidth = 0.7f;
    public float strokeWidth = 0.008f;
    public int font;
    public int align;
    public int sticker;
    public int shape;
    public int effect;
    /**
     * Stroke coordinates stored flat as alternating pairs, each between 0 and 1; fromJson requires
     * an even count.
     */
    public final ArrayList<Float> points = new ArrayList<>();

    /**
     * A missing key falls back to defaultValue, which then goes through the same check as a stored
     * value. NaN, infinity or anything outside the inclusive bounds throws; for example x = 1.2
     * with bounds 0 to 1 is rejected rather than clamped.
     */
    public static float readRange(JSONObject object, String key, float defaultValue,
                                   float minimum, float maximum) throws JSONException {
        float value = (float) object.optDouble(key, defaultValue);
        if (!Float.isFinite(value) || value < minimum || value > maximum) {
            throw new JSONException("图层参数无效：" + key);
        }
        return value;
    }

    public static AnnotationLayer fromJson(JSONObject object) throws JSONException {
        AnnotationLayer layer = new AnnotationLayer();
        // 输入按不可信数据逐项校验。
        layer.id = object.getString("id");
        layer.kind = object.getInt("kind");
        // The alpha byte is forced to opaque, so any alpha in the stored color is ignored.
        layer.color = 0xFF000000 | object.optInt("color", 0xFFFFC541);
        // The id must be exactly 36 characters of lowercase hex digits and hyphens, the form
        // produced by UUID.randomUUID().toString(), and kind must be 0 to 3.
        if (!layer.id.matches("[a-f0-9-]{36}") || layer.kind < 0 || layer.kind > 3) {
            throw new JSONException("图层参数无效");
        }
        layer.x = readRange(object, "x", 0.5f, 0f, 1f);
        layer.y = readRange(object, "y", 0.5f, 0f, 1f);
        layer.size = readRange(object, "size", 0.055f, 0.005f, 1f);
        layer.scale = readRange(object, "scale", 1f, 0.1f, 10f);
        layer.angle = readRange(object, "angle", 0f, -36000f, 36000f);
        layer.text = object.optString("text", "");
        if (layer.text.length() > 2000) {
            throw new JSONException("文字过长，请精简后再添加");
        }
        layer.font = EditState.clamp(object.optInt("font"), 0, 3);
        layer.align = EditState.clamp(object.optInt("align"), 0, 2);
        layer.boxWidth = readRange(object, "boxWidth", 0.7f, 0.01f, 2f);
        layer.sticker = EditState.clamp(object.optInt("sticker"), 0, 4);
        layer.shape = EditState.clamp(object.optInt("shape"), 0, 3);
        layer.effect = EditState.clamp(object.optInt("effect"), 0, 2);
        // Stroke width is read from the JSON key width, the same key toJson writes.
        layer.strokeWidth = readRange(object, "width", 0.008f, 0.001f, 0.2f);
        JSONArray strokePoints = object.optJSONArray("points");
        if (strokePoints != null) {
            // An odd length would leave a half pair; more than 8000 numbers, that is 4000 points,
            // is also refused.
            if (strokePoints.length() % 2 != 0 || strokePoints.length() > 8000) {
                throw new JSONException("标注路径过长，请分笔绘制");
            }
            for (int i = 0; i < strokePoints.length(); i++) {
                float point = (float) strokePoints.getDouble(i);
                if (!Float.isFinite(point) || point < 0f || point > 1f) {
                    throw new JSONException("标注坐标无效");
                }
                layer.points.add(point);
            }
        }
        // Kinds 2 and 3 are paths and need at least one coordinate pair, while text and sticker
        // layers may have no points.
        if (layer.kind >= 2 && layer.points.size() < 2) {
            throw new JSONException("标注路径为空");
        }
        return layer;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject()
                .put("id", id).put("kind", kind).put("color", color);
        // Because output depends on kind, a kind 0 layer never writes sticker or points, and
        // reading it back gives those fields their defaults.
        if (kind == 0 || kind == 1) {
            object.put("x", x).put("y", y).put("size", size).put("scale", scale)
                    .put("angle", angle);
        }
        if (kind == 0) {
            object.put("text", text).put("font", font).put("align", align)
                    .put("boxWidth", boxWidth);
        }
        if (kind == 1) {
            object.put("sticker", sticker);
        }
        if (kind >= 2) {
            JSONArray array = new JSONArray();
            for (float point : points) {
                array.put(point);
            }
            object.put("points", array).put("width", strokeWidth).put("shape", shape);
            if (kind == 3) {
                object.put("effect", effect);
            }
        }
        return object;
    }
}
