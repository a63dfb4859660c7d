/*
 * One case opens the consent dialog on WelcomeActivity and clicks its two PrivacyLinkSpan links,
 * checking which page each one starts. The other builds each page directly, checks its title and
 * back button, and watches ActivityTracker.privacyShowing turn on and later off again.
 */
package com.dorrato.dgncamera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import welvevan.ActivityTracker;
import welvevan.PrivacyLinkSpan;

/** Privacy policy and user agreement: opened from the consent links, ads off while shown. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPagesTest {

    @Test
    public void consentLinksOpenThePages() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.consent_text);
        // The first span found opens the user agreement and the second the privacy policy; the
        // asserts fix that order.
        PrivacyLinkSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), PrivacyLinkSpan.class);
        spans[0].onClick(text);
        // getNextStartedActivity takes the intent off the queue, so the next call sees only the
        // second click's intent.
        assertEquals(UserAgreementActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        spans[1].onClick(text);
        assertEquals(PrivacyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesShowTextKeepAdsOffAndGoBack() {
        ActivityController<PrivacyActivity> privacy = Robolectric.buildActivity(PrivacyActivity.class).setup();
        assertEquals("隐私政策", ((TextView) privacy.get().findViewById(R.id.policy_title)).getText().toString());
        // While the privacy page is up the tracker flag is set and resolveActivity with argument 1
        // returns null.
        assertTrue(ActivityTracker.privacyShowing);
        assertEquals(null, ActivityTracker.resolveActivity(privacy.get(), 1));
        privacy.get().findViewById(R.id.policy_back).performClick();
        assertTrue(privacy.get().isFinishing());

        ActivityController<UserAgreementActivity> agreement = Robolectric.buildActivity(UserAgreementActivity.class).setup();
        assertEquals("用户协议", ((TextView) agreement.get().findViewById(R.id.policy_title)).getText().toString());
        agreement.get().findViewById(R.id.policy_back).performClick();
        assertTrue(agreement.get().isFinishing());
        // Building the welcome page afterwards is what the last assert relies on to see the flag
        // cleared.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertFalse(ActivityTracker.privacyShowing);
    }
}
