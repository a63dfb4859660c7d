/*
 * Sets canvasAspect on an EditState to the stored value. A negative canvasMode is first replaced
 * by mode 0 with photo scale 0.9.
 */
package com.dorrato.dgncamera.home;

import java.util.function.Consumer;

public final class OpacityApplier implements Consumer {
    public final float value;

    public OpacityApplier(float value) {
        this.value = value;
    }

    @Override
    public final void accept(Object target) {
        EditState params = (EditState) target;
        // A negative mode gets defaults only once. Later calls keep any mode and scale already set
        // and change only the aspect.
        if (params.canvasMode < 0) {
            params.canvasMode = 0;
            params.photoScale = 0.9f;
        }
        params.canvasAspect = value;
    }

}
