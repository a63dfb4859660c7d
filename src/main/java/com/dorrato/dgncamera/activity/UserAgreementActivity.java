/*
 * Shows the user agreement text in the layout shared with the privacy page, and hands the back
 * button's clicks to FinishClickListener with kind 1.
 */
package com.dorrato.dgncamera.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrato.dgncamera.R;

import welvevan.FinishClickListener;

/**
 * User agreement page. No ads show while it is resumed (ActivityTracker.privacyShowing).
 */
public final class UserAgreementActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy_page);
        ((TextView) findViewById(R.id.policy_title)).setText(R.string.user_agreement_title);
        ((TextView) findViewById(R.id.policy_text)).setText(R.string.user_agreement_text);
        // Same listener class as on the privacy page, told apart only by the kind 1.
        findViewById(R.id.policy_back).setOnClickListener(new FinishClickListener(this, 1));
    }
}
