package com.dorrato.dgncamera.home;

/**
 * kind 0 calls invokeNewPreset. Every other value calls invokeRebuild.
 */
public final class WatermarkPresetsRunnable implements Runnable {
    public final int kind;
    public final WatermarkPresetsActivity activity;

    public WatermarkPresetsRunnable(WatermarkPresetsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                WatermarkPresetsActivity.invokeNewPreset(this.activity);
                return;
            default:
                WatermarkPresetsActivity.invokeRebuild(this.activity);
                return;
        }
    }
}
