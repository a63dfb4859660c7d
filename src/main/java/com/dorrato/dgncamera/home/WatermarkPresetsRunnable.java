/*
 * Runs an action on one WatermarkPresetsActivity, so it can be posted or passed as a callback and
 * later either start a new preset or rebuild the list, depending on the kind fixed at
 * construction.
 */
package com.dorrato.dgncamera.home;

/**
 * kind 0 starts a new preset. Every other value rebuilds the list.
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
                this.activity.newPreset();
                return;
            default:
                // Any kind other than 0, including negative values, rebuilds the list.
                this.activity.build();
                return;
        }
    }
}
