/*
 * Routes a switch's checked change to one of three handlers chosen by kind. Kinds 0 and 1 go to
 * HomeActivity's watermark and grid toggles, and any other value goes to
 * ToolSaveSettingsActivity's keep-original handler.
 */
package com.dorrato.dgncamera.home;

import android.widget.CompoundButton;

import com.dorrato.dgncamera.activity.AdNavigationActivity;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
  public final int kind;
  public final AdNavigationActivity activity;

  public CheckChangeListener(AdNavigationActivity activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton compoundButton, boolean bl) {
    // Each branch casts the stored activity, so the kind must match the activity subclass the
    // listener was built with.
    switch (this.kind) {
      case 0:
        ((HomeActivity) this.activity).onWatermarkSwitchToggled(compoundButton, bl);
        return;
      case 1:
        ((HomeActivity) this.activity).onGridToggled(compoundButton, bl);
        return;
      default:
        ToolSaveSettingsActivity.dispatchKeepOriginalChanged(
          (ToolSaveSettingsActivity) this.activity, compoundButton, bl
        );
    }
  }
}
