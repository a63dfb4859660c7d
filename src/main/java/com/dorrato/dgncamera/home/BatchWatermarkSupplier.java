package com.dorrato.dgncamera.home;

import java.util.function.BooleanSupplier;

public final class BatchWatermarkSupplier implements BooleanSupplier {

    public final int mode;
    public final BatchWatermarkModel model;

    public BatchWatermarkSupplier(BatchWatermarkModel batchWatermarkModel, int mode) {
        this.mode = mode;
        this.model = batchWatermarkModel;
    }

    @Override
    public final boolean getAsBoolean() {
        // Both modes give the same answer: true once the screen asked the batch to stop or the
        // model was cleared.
        switch (this.mode) {
            case 0:
                BatchWatermarkModel batchWatermarkModel = this.model;
                return batchWatermarkModel.stopRequested || batchWatermarkModel.cleared;
            default:
                BatchWatermarkModel batchWatermarkModel2 = this.model;
                return batchWatermarkModel2.stopRequested || batchWatermarkModel2.cleared;
        }
    }
}
