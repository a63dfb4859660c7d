/*
 * A raw Predicate whose test is chosen by kind, with argument and element cast to the types that
 * kind expects; a mismatched pair throws ClassCastException. Kinds 0 and 1 defer to static
 * matchers, kind 2 matches a layer against a fixed id, and any other kind matches the layer
 * selected in a preview.
 */
package com.dorrato.dgncamera.home;

import java.util.function.Predicate;

public final class FilterPredicate implements Predicate {
    public final int kind;
    public final Object argument;

    public FilterPredicate(Object argument, int kind) {
        this.kind = kind;
        this.argument = argument;
    }

    @Override
    public boolean test(Object element) {
        switch (kind) {
            case 0:
                return AlbumCollageActivity.matchesPhotoId(
                    (String) argument,
                    (CollageItem) element
                );
            case 1:
                return GifMakerActivity.matchesFrame(
                    (String) argument,
                    (GifFrame) element
                );
            case 2:
                return ((AnnotationLayer) element).id.equals(
                    (String) argument
                );
            case 3:
            default:
                ImageEditorPreview preview =
                    (ImageEditorPreview) argument;
                AnnotationLayer layer =
                    (AnnotationLayer) element;
                // selectedId is read on each test call, so the predicate follows selection changes
                // made after construction.
                return layer.id.equals(
                    preview.selectedId
                );
        }
    }
}
