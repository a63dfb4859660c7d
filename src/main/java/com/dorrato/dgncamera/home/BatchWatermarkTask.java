package com.dorrato.dgncamera.home;

/**
 * Runs one batch step chosen by mode and passes value (a template, category, colour, corner, time
 * mode or row index) through unchanged. Modes 0–6 map one to one, and any other mode confirms a
 * template change.
 */
public final class BatchWatermarkTask implements Runnable {
  public final int mode;
  public final BatchWatermarkActivity activity;
  public final int value;
  public BatchWatermarkTask(BatchWatermarkActivity activity, int value, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.value = value;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        this.activity.applyTemplate(this.value);
        return;
      case 1:
        this.activity.onCategorySelected(this.value);
        return;
      case 2:
        this.activity.onStyleSelected(this.value);
        return;
      case 3:
        this.activity.onCornerSelected(this.value);
        return;
      case 4:
        this.activity.onTimeModeSelected(this.value);
        return;
      case 5:
        this.activity.launchReplacementPickerInternal(this.value);
        return;
      case 6:
        this.activity.onTemplatePicked(this.value);
        return;
      default:
        this.activity.confirmTemplateChange(this.value);
    }
  }
}
