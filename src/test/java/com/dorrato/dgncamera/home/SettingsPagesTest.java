/*
 * Robolectric test that SettingsActivity shows version 1.0.0 and that its privacy row starts
 * PrivacyActivity. It also checks that its home button starts HomeActivity and finishes the
 * settings page.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings (about) page of the "my" menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    @Test
    public void settingsPageShowsVersionAndOpensPrivacyAndHome() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0.0", ((TextView) activity.findViewById(R.id.settings_version)).getText().toString());
        activity.findViewById(R.id.settings_privacy).performClick();
        // Each check takes the next queued intent, so clicks and checks must stay in the same
        // order.
        assertEquals(PrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.settings_nav_home).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Going home finishes this page as well as starting HomeActivity.
        assertEquals(true, activity.isFinishing());
    }
}
