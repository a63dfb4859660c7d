package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Actions 0 and 1 have their own handlers; any other value runs onOptionThreeClick.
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
            SettingsActivity.onOptionOneClick(activity, view);
            return;
        case 1:
            SettingsActivity.onOptionTwoClick(activity, view);
            return;
        default:
            SettingsActivity.onOptionThreeClick(activity, view);
    }
  }
}
