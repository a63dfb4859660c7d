package com.dorrato.dgncamera.home;

/**
 * Dispatches to one BatchWatermarkActivity step by action code, so a single class serves every
 * posted callback.
 */
public final class BatchWatermarkTask2 implements Runnable {
    public final int action;
    public final BatchWatermarkActivity activity; // 所属Activity

    public BatchWatermarkTask2(BatchWatermarkActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public void run() {
        // Codes 0 to 19 map to fixed steps. Any other value, including negatives, falls through to
        // refreshStatus without error, so a wrong code silently refreshes.
        switch (this.action) {
            case 0:
                BatchWatermarkActivity.onStateChanged(this.activity);
                return;
            case 1:
                BatchWatermarkActivity.showGuideCard(this.activity);
                return;
            case 2:
                BatchWatermarkActivity.updateWatermarkPosition(this.activity);
                return;
            case 3:
                BatchWatermarkActivity.refreshGuideCard(this.activity);
                return;
            case 4:
                BatchWatermarkActivity.showGuideHint(this.activity);
                return;
            case 5:
                BatchWatermarkActivity.initViews(this.activity);
                return;
            case 6:
                BatchWatermarkActivity.renderCache(this.activity);
                return;
            case 7:
                BatchWatermarkActivity.renderPager(this.activity);
                return;
            case 8:
                BatchWatermarkActivity.pickPhotos(this.activity);
                return;
            case 9: // 结束当前页面
                // This step calls the activity directly instead of going through a static helper.
                this.activity.finish();
                return;
            case 10:
                BatchWatermarkActivity.batchAdd(this.activity);
                return;
            case 11:
                BatchWatermarkActivity.continueBatchAdd(this.activity);
                return;
            case 12:
                BatchWatermarkActivity.finishBatchAdd(this.activity);
                return;
            case 13:
                BatchWatermarkActivity.performAdd(this.activity);
                return;
            case 14:
                BatchWatermarkActivity.saveImage(this.activity);
                return;
            case 15:
                BatchWatermarkActivity.applyWatermark(this.activity);
                return;
            case 16:
                BatchWatermarkActivity.batchAddWatermark(this.activity);
                return;
            case 17:
                BatchWatermarkActivity.batchAddToAlbum(this.activity);
                return;
            case 18:
                BatchWatermarkActivity.returnToNavigation(this.activity);
                return;
            case 19:
                BatchWatermarkActivity.requestAdd(this.activity);
                return;
            default:
                BatchWatermarkActivity.refreshStatus(this.activity);
                return;
        }
    }
}
