/*
 * Chooses the next collage dialog step from mode and enabled. In mode 0, enabled shows the preview
 * and disabled shows export. In any other mode, enabled starts a new collage and disabled shows
 * the preview.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {
  public final int mode;
  public final HomeCollageDialogs owner;
  public final boolean enabled;
  public ToggleClickListener(HomeCollageDialogs owner, boolean enabled, int type) {
    this.mode = type;
    this.owner = owner;
    this.enabled = enabled;
  }

  @Override
  public final void onClick(View view) {
    switch (this.mode) {
      case 0:
        if (this.enabled) {
          this.owner.showPreviewDialog();
        } else {
          this.owner.showExportDialog();
        }
        return;
      default:
        if (this.enabled) {
          this.owner.startNewCollage();
        } else {
          this.owner.showPreviewDialog();
        }
    }
  }
}
