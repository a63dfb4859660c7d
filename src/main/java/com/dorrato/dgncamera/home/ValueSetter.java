/*
 * Applies one fixed int to a settings object as a Consumer, with the mode deciding the target. The
 * targets are collage columns or gap, GIF speed or quality, the editor's canvas mode or colour,
 * and an annotation layer's alignment, font or colour.
 */
package com.dorrato.dgncamera.home;

import java.util.function.Consumer;

public final class ValueSetter implements Consumer {
    public final int mode;
    public final int value;

    /**
     * The value comes first and the mode second, the reverse of the field order, so ValueSetter(3,
     * 1) sets a collage gap of 3.
     */
    public ValueSetter(int i, int i2) {
        this.mode = i2;
        this.value = i;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        switch (this.mode) {
            case 0:
                ((CollageConfig) obj).columns = this.value;
                return;
            case 1:
                ((CollageConfig) obj).gap = this.value;
                return;
            case 2:
                GifMakerActivity.setGifSpeed(this.value, (GifConfig) obj);
                return;
            case 3:
                GifMakerActivity.setGifQuality(this.value, (GifConfig) obj);
                return;
            case 4:
                {
                    EditState editState = (EditState) obj;
                    // Default photo scale when no canvas was chosen before
                    if (editState.canvasMode < 0) {
                        editState.photoScale = 0.9F;
                    }
                    // The mode is assigned after the check, so the 0.9 scale is applied only on
                    // the first switch away from a negative mode, and later changes keep the
                    // current scale.
                    editState.canvasMode = this.value;
                    return;
                }
            case 5:
                {
                    int value = this.value;
                    ((AnnotationLayer) obj).align = value;
                    return;
                }
            case 6:
                {
                    int value = this.value;
                    ((AnnotationLayer) obj).font = value;
                    return;
                }
            case 7:
                {
                    EditState editState = (EditState) obj;
                    if (editState.canvasMode < 0) {
                        editState.photoScale = 0.9F;
                    }
                    // Choosing a colour forces canvas mode 0 and follows the same first-time scale
                    // rule as mode 4.
                    editState.canvasMode = 0;
                    editState.canvasColor = this.value;
                    return;
                }
            default:
                {
                    // Any mode above 7, and any negative mode, lands here and sets the layer
                    // colour.
                    int value = this.value;
                    ((AnnotationLayer) obj).color = value;
                    return;
                }
        }
    }
}
