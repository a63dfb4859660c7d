/*
 * Walks AdUtil.isAdEnabled through each gate in turn: consent, the config's adSwitch and mode, the
 * channel and version flags, and the matched region's switch and time window. The helper edit
 * rewrites one key under data of the saved config, so the next isAdEnabled call sees it. The steps
 * build on one another, so each flag is reset before the next one is tried.
 */
package ads.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrato.dgncamera.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.AdUtil;

/** Ad gate: consent, config switches and mode, region time window. */
@RunWith(RobolectricTestRunner.class)
public class AdGateTest {

    /**
     * Reads the config through AdUtil, changes one key under data and saves the whole JSON back to
     * the same prefs file and key; commit writes at once, so the next read sees the change.
     */
    static void edit(Context context, String key, Object value) throws Exception {
        JSONObject config = AdUtil.loadAdConfig(context);
        config.getJSONObject("data").put(key, value);
        context.getSharedPreferences("ad_config", 0).edit().putString("config_json", config.toString()).commit();
    }

    @Test
    public void gateFollowsConsentAndConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A fresh app with no consent and no saved config keeps the gate closed.
        assertFalse(AdUtil.isAdEnabled(context));
        StandInServer.allowAds(context, "[]", "[]");
        assertTrue(AdUtil.isAdEnabled(context));

        context.getSharedPreferences("app_prefs", 0).edit().putBoolean("privacy_accepted", false).commit();
        assertFalse(AdUtil.isAdEnabled(context));
        context.getSharedPreferences("app_prefs", 0).edit().putBoolean("privacy_accepted", true).commit();

        edit(context, "adSwitch", 0);
        assertFalse(AdUtil.isAdEnabled(context));
        // FORCE_ENABLE turns ads on although adSwitch is still 0.
        edit(context, "mode", "FORCE_ENABLE");
        assertTrue(AdUtil.isAdEnabled(context));
        // FORCE_DISABLE keeps ads off even after adSwitch goes back to 1.
        edit(context, "mode", "FORCE_DISABLE");
        edit(context, "adSwitch", 1);
        assertFalse(AdUtil.isAdEnabled(context));
        // With the mode cleared, channelAdDisabled given as the string "1" still blocks.
        edit(context, "mode", "");
        edit(context, "channelAdDisabled", "1");
        assertFalse(AdUtil.isAdEnabled(context));
        edit(context, "channelAdDisabled", false);
        edit(context, "versionAdDisabled", true);
        assertFalse(AdUtil.isAdEnabled(context));
        edit(context, "versionAdDisabled", false);
        edit(context, "matchedRegion", new JSONObject().put("adEnable", 0));
        assertFalse(AdUtil.isAdEnabled(context));
        // A window that already ended (absolute dates) blocks; an open one allows.
        edit(context, "matchedRegion", new JSONObject().put("adEnable", 1)
                .put("adStartTime", "2020-01-01T00:00:00+08:00").put("adEndTime", "2020-01-02T00:00:00+08:00"));
        assertFalse(AdUtil.isAdEnabled(context));
        // An empty start and a literal "null" end leave the window unbounded, so the gate opens
        // again.
        edit(context, "matchedRegion", new JSONObject().put("adEnable", 1).put("adStartTime", "").put("adEndTime", "null"));
        assertTrue(AdUtil.isAdEnabled(context));
    }
}
