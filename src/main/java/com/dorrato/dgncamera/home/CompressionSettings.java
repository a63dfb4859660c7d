/*
 * Holds image-compression options: whether to resize, PNG output, which side the target size
 * applies to, the target in pixels, and JPEG quality. They round-trip through JSON, and fromJson
 * rejects out-of-range values by turning validate's IllegalArgumentException into a JSONException.
 * copy builds an independent instance through that same round trip, so copying settings that fail
 * validation throws IllegalStateException.
 */
package com.dorrato.dgncamera.home;

import org.json.JSONException;
import org.json.JSONObject;

public final class CompressionSettings {
    public boolean resize = true;
    public boolean png = false;
    public int mode = 0;
    public int target = 1920;
    public int quality = 80;

    public static CompressionSettings fromJson(JSONObject root) throws JSONException {
        CompressionSettings settings = new CompressionSettings();
        settings.resize = root.getBoolean("resize");
        settings.png = root.getBoolean("png");
        settings.mode = root.getInt("mode");
        settings.target = root.getInt("target");
        settings.quality = root.getInt("quality");
        try {
            settings.validate();
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.getMessage());
        }
        return settings;
    }

    public final CompressionSettings copy() {
        try {
            return fromJson(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Mode 0 scales the longer side, 1 the width and 2 the height; never upscales.
    public final int[] computeSize(int width, int height) {
        // Validation runs on every call, so settings mutated into an invalid range fail here
        // instead of producing a size.
        validate();
        if (width < 1 || height < 1) throw new IllegalArgumentException("原图尺寸无效");
        double ratio = 1d;
        if (resize) {
            int base = mode == 0 ? Math.max(width, height) : mode == 1 ? width : height;
            // Example in mode 0 with target 1920. A 4000x3000 image has base 4000 and ratio 0.48,
            // giving 1920x1440. A 1000x800 image has ratio min(1, 1.92) = 1 and keeps its size.
            ratio = Math.min(1d, target / (double) base);
        }
        // Each side is rounded and kept at least 1 px, so an extreme aspect ratio cannot produce a
        // zero dimension.
        return new int[]{Math.max(1, (int) Math.round(width * ratio)), Math.max(1, (int) Math.round(height * ratio))};
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("resize", resize)
                .put("png", png)
                .put("mode", mode)
                .put("target", target)
                .put("quality", quality);
    }

    public final void validate() {
        // Accepted ranges are mode 0 to 2, target 1 to 20000 and quality 1 to 100, inclusive. The
        // size field's watcher enforces the same 1 to 20000 limit.
        if (mode < 0 || mode > 2 || target < 1 || target > 20000 || quality < 1 || quality > 100) {
            throw new IllegalArgumentException("尺寸应为 1–20000 px，JPG 质量应为 1–100");
        }
    }
}
