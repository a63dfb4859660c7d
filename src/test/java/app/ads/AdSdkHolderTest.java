/*
 * Checks AdSdkHolder against the saved config: init fails with no config, succeeds once ads are
 * allowed, and refuses after the saved appId changes. isSameAppId compares a given appId with the
 * config's, and SdkInitHelper.runWhenReady calls success once the SDK has started.
 */
package app.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrato.dgncamera.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adsdk.AdSdk;
import adsdk.SdkInitHelper;
import app.util.AdUtil;
import listener.Cacheable;

/** SDK start: init with the config's appId, ads of another appId refused, no switch without cold start. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkHolderTest {

    @Test
    public void initOncePerAppId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is saved before allowAds, so init returns false.
        assertFalse(AdSdkHolder.init(context));
        StandInServer.allowAds(context, "[]", "[]");
        assertTrue(AdSdkHolder.init(context));
        assertTrue(AdSdkHolder.isSameAppId(context, "5001121"));
        assertFalse(AdSdkHolder.isSameAppId(context, "5009999"));
        boolean[] started = new boolean[1];
        SdkInitHelper.runWhenReady(new Cacheable() {
            @Override public void success() { started[0] = true; }
            @Override public void onFailed(int code, String message) { }
        });
        // Runs the main looper until the success callback sets the flag.
        StandInServer.waitFor(() -> started[0]);
        assertTrue(AdSdk.instance.isSdkReady());

        JSONObject config = AdUtil.loadAdConfig(context);
        config.getJSONObject("data").put("appId", "5009999");
        context.getSharedPreferences("ad_config", 0).edit().putString("config_json", config.toString()).commit();
        // With another appId saved, init returns false while the SDK is already started, and
        // isSameAppId now compares against the new value.
        assertFalse(AdSdkHolder.init(context));
        assertFalse(AdSdkHolder.isSameAppId(context, "5001121"));
    }
}
