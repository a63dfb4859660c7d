/*
 * Holds the editable settings of one image: tone sliders, rotation and mirror, a normalized crop
 * rectangle, canvas options and annotation layers. fromJson clamps the slider values and throws
 * JSONException for bad crop, canvas or layer data. toJson leaves out layers and canvas keys while
 * they are at their defaults. copy and snapshot round-trip through JSON, so every copy passes the
 * same checks. transformPoint and inverseTransformPoint map points through rotation and mirror.
 */
package com.dorrato.dgncamera.home;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EditState {
    /**
     * canvasMode -1 means no canvas setting. canvasColor always carries full alpha once loaded.
     */
    public int filter, strength = 100, brightness, contrast, saturation, warmth, rotation, canvasMode = -1, canvasColor = 0xff20272b;
    public boolean mirror;
    /**
     * The crop defaults to the full frame, 0 to 1 on both axes.
     */
    public float photoScale = 1f, aspect = -1f, cropLeft, cropTop, cropRight = 1f, cropBottom = 1f, canvasAspect;
    public String backgroundFile = "";
    public final ArrayList<AnnotationLayer> layers = new ArrayList<AnnotationLayer>();

    public static EditState fromJson(JSONObject object) throws JSONException {
        EditState state = new EditState();
        // Out-of-range integers are clamped instead of rejected, so brightness 250 loads as 100
        // and filter 7 loads as 4.
        state.filter = clamp(object.optInt("filter"), 0, 4);
        state.strength = clamp(object.optInt("strength", 100), 0, 100);
        state.brightness = clamp(object.optInt("brightness"), -100, 100);
        state.contrast = clamp(object.optInt("contrast"), -100, 100);
        state.saturation = clamp(object.optInt("saturation"), -100, 100);
        state.warmth = clamp(object.optInt("warmth"), -100, 100);
        state.rotation = clamp(object.optInt("rotation"), 0, 3);
        state.mirror = object.optBoolean("mirror");
        state.cropLeft = (float) object.optDouble("left", 0);
        state.cropTop = (float) object.optDouble("top", 0);
        state.cropRight = (float) object.optDouble("right", 1);
        state.cropBottom = (float) object.optDouble("bottom", 1);
        state.aspect = (float) object.optDouble("aspect", -1);
        // Fails for a NaN or infinite aspect, or for a crop such as left 0.6 and right 0.4.
        if (!Float.isFinite(state.aspect) || !isValidCrop(state.cropLeft, state.cropTop, state.cropRight, state.cropBottom)) {
            throw new JSONException("裁剪参数无效");
        }
        JSONArray values = object.optJSONArray("layers");
        HashSet<String> identifiers = new HashSet<String>();
        if (values != null) {
            // More than 500 layers are rejected before any layer is parsed.
            if (values.length() > 500) throw new JSONException("图层过多，请先导出当前图片");
            for (int i = 0; i < values.length(); i++) {
                AnnotationLayer layer = AnnotationLayer.fromJson(values.getJSONObject(i));
                // HashSet.add returns false for an id it has already seen, so the second layer
                // with that id aborts the load.
                if (!identifiers.add(layer.id)) throw new JSONException("图层标识重复");
                state.layers.add(layer);
            }
        }
        // OR-ing with 0xff000000 forces an opaque colour, so a stored 0x00112233 loads as
        // 0xff112233.
        state.canvasMode = object.optInt("canvasMode", -1); state.canvasColor = object.optInt("canvasColor", 0xff20272b) | 0xff000000;
        state.canvasAspect = (float) object.optDouble("canvasAspect", 0); state.photoScale = (float) object.optDouble("photoScale", 1);
        state.backgroundFile = object.optString("backgroundFile", "");
        // backgroundFile must be empty or match "bg-", then 36 lowercase hex digits or dashes,
        // then ".source". photoScale must lie between 0.2 and 1.
        if (state.canvasMode < -1 || state.canvasMode > 2 || !Float.isFinite(state.canvasAspect) || state.canvasAspect < 0 || state.canvasAspect > 10
                || !Float.isFinite(state.photoScale) || state.photoScale < .2f || state.photoScale > 1f
                || !state.backgroundFile.isEmpty() && !state.backgroundFile.matches("bg-[a-f0-9-]{36}\\.source")) throw new JSONException("画布参数无效");
        return state;
    }
    /**
     * Throws IllegalStateException if the current fields fail fromJson's checks.
     */
    public final EditState copy() { try { return fromJson(toJson()); } catch (JSONException exception) { throw new IllegalStateException(exception); } }
    /**
     * Toggles mirror and mirrors the crop to match. A horizontal flip turns left 0.1, right 0.7
     * into left 0.3, right 0.9. A vertical flip is done as mirror plus a half turn, so rotation
     * advances by 2 and top and bottom swap.
     */
    public final void flip(boolean horizontal) {
        mirror = !mirror;
        if (horizontal) { float left = cropLeft; cropLeft = 1 - cropRight; cropRight = 1 - left; }
        else { rotation = (rotation + 2) % 4; float top = cropTop; cropTop = 1 - cropBottom; cropBottom = 1 - top; }
    }
    public final JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject().put("filter", filter).put("strength", strength).put("brightness", brightness)
                .put("contrast", contrast).put("saturation", saturation).put("warmth", warmth).put("rotation", rotation)
                .put("mirror", mirror).put("left", cropLeft).put("top", cropTop).put("right", cropRight)
                .put("bottom", cropBottom).put("aspect", aspect);
        if (!layers.isEmpty()) {
            JSONArray values = new JSONArray();
            for (AnnotationLayer layer : layers) values.put(layer.toJson());
            object.put("layers", values);
        }
        // Canvas keys are written only for a set canvas mode or a background file. Otherwise
        // fromJson restores their defaults.
        if (canvasMode != -1 || !backgroundFile.isEmpty()) object.put("canvasMode", canvasMode).put("canvasColor", canvasColor)
                .put("canvasAspect", canvasAspect).put("photoScale", photoScale).put("backgroundFile", backgroundFile);
        return object;
    }
    public final String toJsonString() { try { return toJson().toString(); } catch (JSONException exception) { throw new IllegalStateException(exception); } }
    /**
     * Requires finite edges inside 0 to 1 and a strictly positive width and height.
     */
    public static boolean isValidCrop(float left, float top, float right, float bottom) {
        return Float.isFinite(left) && Float.isFinite(top) && Float.isFinite(right) && Float.isFinite(bottom)
                && left >= 0 && top >= 0 && right <= 1 && bottom <= 1 && right > left && bottom > top;
    }
    public static int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }
    /**
     * Returns the first layer with the matching id, or null if there is none.
     */
    public final AnnotationLayer findLayer(String id) { for (AnnotationLayer layer : layers) if (layer.id.equals(id)) return layer; return null; }
    /**
     * Rotates by quarter turns and then mirrors x. With rotation 1 and no mirror, (0.2, 0.3) maps
     * to (0.7, 0.2).
     */
    public final float[] transformPoint(float x, float y) { float sx = x, sy = y; switch (rotation) { case 1: sx = 1 - y; sy = x; break; case 2: sx = 1 - x; sy = 1 - y; break;
        case 3: sx = y; sy = 1 - x; break; default: break; } if (mirror) sx = 1 - sx; return new float[]{sx, sy}; }
    /**
     * Undoes transformPoint by mirroring first and then rotating back. With rotation 1, (0.7, 0.2)
     * returns to (0.2, 0.3).
     */
    public final float[] inverseTransformPoint(float x, float y) { if (mirror) x = 1 - x;
        switch (rotation) { case 1: return new float[]{y, 1 - x}; case 2: return new float[]{1 - x, 1 - y};
            case 3: return new float[]{1 - y, x}; default: return new float[]{x, y}; } }
    /** A separate copy, as copy(). */
    public final EditState snapshot() { return copy(); }
}
