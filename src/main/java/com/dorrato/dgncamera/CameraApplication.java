package com.dorrato.dgncamera;

import android.app.Application;

import app.common.AppHolder;
import app.risk.detect.AdEnvRiskDetector;
import welvevan.ActivityTracker;

/**
 * Joins the ad code to the app: ActivityTracker counts and resolves the activity that hosts an
 * ad, AppHolder gives AdUtil its context, and the risk detector follows the activities.
 */
public final class CameraApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppHolder.application = this;
        // Registered before the first activity starts, so the started count is right.
        registerActivityLifecycleCallbacks(new ActivityTracker());
        AdEnvRiskDetector.SHARED.attach(this);
    }
}
