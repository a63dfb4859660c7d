/*
 * Holds export options, snapping size to 1200 or 3600 and otherwise 2400, and clamping quality
 * into 60 to 100, so 50 becomes 60.
 */
package com.dorrato.dgncamera.home;

public final class ExportSettings {
    public final boolean enabled;
    public final int size, quality;
    public ExportSettings(boolean enabled, int size, int quality) {
        this.enabled = enabled;
        this.size = size == 1200 || size == 3600 ? size : 2400;
        this.quality = Math.max(60, Math.min(100, quality));
    }
}
