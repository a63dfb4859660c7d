/*
 * Exposes an ImageCompressionModel's stop and release flags as a BooleanSupplier. The fields are
 * read on every call rather than at construction, so a flag set later is seen on the next check.
 */
package com.dorrato.dgncamera.home;

import java.util.function.BooleanSupplier;

/**
 * Both kinds give the same answer: true once a stop is requested or the model is released.
 */
public final class CompressionStateSupplier implements BooleanSupplier {

    public CompressionStateSupplier(ImageCompressionModel imageCompressionModel, int kind) {
        this.kind = kind;
        this.model = imageCompressionModel;
    }
    public final int kind;
    public final ImageCompressionModel model;

    @Override
    public final boolean getAsBoolean() {
        switch (this.kind) {
            case 0:
                ImageCompressionModel imageCompressionModel = this.model;
                return imageCompressionModel.stopRequested || imageCompressionModel.released;
            default:
                ImageCompressionModel compressionModel = this.model;
                return compressionModel.stopRequested || compressionModel.released;
        }
    }
}
