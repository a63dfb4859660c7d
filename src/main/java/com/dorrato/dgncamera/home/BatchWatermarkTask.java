package com.dorrato.dgncamera.home;

/**
 * Runs one batch step chosen by mode and passes value through unchanged. Modes 0–6 map one to one,
 * and any other mode runs step eight.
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
        BatchWatermarkActivity.runBatchStepOne(this.activity, this.value);
        return;
      case 1:
        BatchWatermarkActivity.runBatchStepTwo(this.activity, this.value);
        return;
      case 2:
        BatchWatermarkActivity.runBatchStepThree(this.activity, this.value);
        return;
      case 3:
        BatchWatermarkActivity.runBatchStepFour(this.activity, this.value);
        return;
      case 4:
        BatchWatermarkActivity.runBatchStepFive(this.activity, this.value);
        return;
      case 5:
        BatchWatermarkActivity.runBatchStepSix(this.activity, this.value);
        return;
      case 6:
        BatchWatermarkActivity.runBatchStepSeven(this.activity, this.value);
        return;
      default:
        BatchWatermarkActivity.runBatchStepEight(this.activity, this.value);
    }
  }
}
