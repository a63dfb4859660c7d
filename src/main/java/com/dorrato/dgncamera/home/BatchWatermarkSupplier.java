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
        // Both modes give the same answer: true while a batch is running or pending.
        switch (this.mode) {
            case 0:
                BatchWatermarkModel batchWatermarkModel = this.model;
                return batchWatermarkModel.running || batchWatermarkModel.pending;
            default:
                BatchWatermarkModel batchWatermarkModel2 = this.model;
                return batchWatermarkModel2.running || batchWatermarkModel2.pending;
        }
    }
}
