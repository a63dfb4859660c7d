/*
 * Maps a seek bar's progress onto a WatermarkSettings field and refreshes the preview. Kind 0 sets
 * the size, and any other kind sets the opacity.
 */
package com.dorrato.dgncamera.home;

import android.widget.SeekBar;

public final class SpacingSeekListener implements SeekBar.OnSeekBarChangeListener {
  public final int kind;
  public final WatermarkSettings owner;
  public final WatermarkPreviewUpdater callback;
  public SpacingSeekListener(WatermarkSettings owner, WatermarkPreviewUpdater previewCallback, int index) {
    this.kind = index;
    this.owner = owner;
    this.callback = previewCallback;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    switch (this.kind) {
      case 0:
        // Progress set from code (fromUser false) is ignored, so restoring a bar's position does
        // not trigger a preview refresh.
        if (fromUser) {
          // Progress 0 gives a size of 0.5, 50 gives 1.0, and 100 gives 1.5.
          this.owner.size = (float)progress / 100.0F + 0.5F;
          this.callback.run();
        }
        return;
      default:
        if (fromUser) {
          // Progress 0 gives opacity 0.0 and 100 gives 1.0.
          this.owner.opacity = (float)progress / 100.0F;
          this.callback.run();
        }
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
