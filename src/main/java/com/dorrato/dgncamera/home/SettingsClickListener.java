package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.view.View;

import com.dorrato.dgncamera.activity.PrivacyActivity;
import com.dorrato.dgncamera.activity.UserAgreementActivity;

/**
 * Action 0 opens the privacy policy, 1 the user agreement; any other value goes back home.
 */
public final class SettingsClickListener implements View.OnClickListener {
  public final int action;
  public final SettingsActivity activity;
  public SettingsClickListener(SettingsActivity activity, int id) {
    this.action = id;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (this.action) {
        case 0:
            activity.startActivity(new Intent(activity, PrivacyActivity.class));
            return;
        case 1:
            activity.startActivity(new Intent(activity, UserAgreementActivity.class));
            return;
        default:
            // CLEAR_TOP removes activities above an existing HomeActivity, and this page closes.
            activity.startActivity(new Intent(activity, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
    }
  }
}
