// Stand-in for the CSJ SDK's init call (TTAdSdk.init(context, config)): keeps the config; the SDK
// is started later by adsdk.SdkInitHelper.runWhenReady.
package app.sdk;

import android.content.Context;

public final class InitConfig {
    public static volatile SdkConfig config;

    public static void install(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
    }
}
