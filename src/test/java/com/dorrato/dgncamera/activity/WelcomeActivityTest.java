/*
 * Three launch cases on WelcomeActivity. The first agrees to consent and follows the whole path:
 * IP, OAID and the fetched config are saved, the splash overlay fills, an interstitial view is
 * added over the page's content, and the page finishes into HomeActivity. The second sets emulator
 * build values with consent already given and expects the page to go home with no ad sequence. The
 * third walks the disagree page, its back button and exit.
 */
package com.dorrato.dgncamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.StandInServer;
import com.dorrato.dgncamera.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import app.risk.detect.AdEnvRiskDetector;
import welvevan.PrivacyLinkSpan;

/** Launch: consent dialog, OAID/IP/config fetch, welcome splash + interstitial, then Home. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void consentFetchAdsThenHome() throws Exception {
        StandInServer.ensureRunning();
        // The OAID saved later must equal this ANDROID_ID, which the assert on oaid checks.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4");
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(R.id.consent_text);
        assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), PrivacyLinkSpan.class).length);

        dialog.findViewById(R.id.consent_agree).performClick();
        // Agreeing writes consent at once, while the config is saved later, so it is polled with
        // waitFor.
        assertTrue(activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getBoolean("privacy_accepted", false));
        assertTrue(StandInServer.waitFor(() -> activity.getSharedPreferences("ad_config", Context.MODE_PRIVATE).getString("config_json", null) != null));
        assertEquals("127.0.0.1", activity.getSharedPreferences("ad_config", Context.MODE_PRIVATE).getString("ip", null));
        assertEquals("a1b2c3d4", activity.getSharedPreferences("ad_config", Context.MODE_PRIVATE).getString("oaid", null));

        // The welcome splash fills the overlay, then (after it closes) the interstitial covers the page.
        assertTrue(StandInServer.waitFor(() -> activity.splashOverlay.getChildCount() > 0));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child count of the content view before the interstitial; a larger count later means a
        // view was added on top of the page.
        int pageChildren = content.getChildCount();
        assertTrue(StandInServer.waitFor(() -> content.getChildCount() > pageChildren));
        // By then the splash has closed, the overlay is hidden and exactly one welcome
        // interstitial is open.
        assertEquals(View.GONE, activity.splashOverlay.getVisibility());
        assertEquals(1, WelcomeActivity.getActiveWelcomeInterstitials(activity));

        assertTrue(StandInServer.waitFor(activity::isFinishing));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emulatorMeansNoAdsStraightHome() throws Exception {
        StandInServer.ensureRunning();
        // Static risks are checked once per process: checked again here, and again after.
        AdEnvRiskDetector.SHARED.staticRiskChecked = false;
        // Fingerprint, hardware and product are all set to emulator values so the static risk
        // check sees an emulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone/emulator:14/test-keys");
        ShadowBuild.setHardware("ranchu");
        ShadowBuild.setProduct("sdk_gphone64");
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("privacy_accepted", true).commit();
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertTrue(StandInServer.waitFor(activity::isFinishing));
        // No ad ran: the sequence flag stays false and the overlay stays empty.
        assertFalse(activity.adSequenceRunning);
        assertEquals(0, activity.splashOverlay.getChildCount());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Build values are restored and the check runs again, so later cases in the same process
        // see the result for the normal build.
        ShadowBuild.reset();
        AdEnvRiskDetector.SHARED.staticRiskChecked = false;
        AdEnvRiskDetector.SHARED.checkStaticRisks(activity.getApplication());
    }

    @Test
    public void disagreeShowsSecondPageAndBack() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.consent_disagree).performClick();
        // Disagree swaps to the second page, back restores the first, and exit finishes the
        // activity.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.consent_page_second).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.consent_page_first).getVisibility());
        dialog.findViewById(R.id.consent_back).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.consent_page_first).getVisibility());
        dialog.findViewById(R.id.consent_exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
