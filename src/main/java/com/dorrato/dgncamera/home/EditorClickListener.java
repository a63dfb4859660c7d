/*
 * Forwards a click to one of eight static ImageEditorActivity tool handlers chosen by action,
 * passing the activity and the clicked view. One listener class can serve every tool button, each
 * built with its own action number.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class EditorClickListener implements View.OnClickListener {
  public final int action;
  public final ImageEditorActivity activity;
  public EditorClickListener(ImageEditorActivity activity, int id) {
    this.action = id;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    switch (this.action) {
        case 0:
            ImageEditorActivity.onToolOneClick(activity, view);
            return;
        case 1:
            ImageEditorActivity.onToolTwoClick(activity, view);
            return;
        case 2:
            ImageEditorActivity.onToolThreeClick(activity, view);
            return;
        case 3:
            ImageEditorActivity.onToolFourClick(activity, view);
            return;
        case 4:
            ImageEditorActivity.onToolFiveClick(activity, view);
            return;
        case 5:
            ImageEditorActivity.onToolSixClick(activity, view);
            return;
        case 6:
            ImageEditorActivity.onToolSevenClick(activity, view);
            return;
        // Values 0 through 6 map to handlers one to one; any other value, including a negative
        // one, reaches this eighth handler.
        default:
            ImageEditorActivity.onToolEightClick(activity, view);
    }
  }
}
