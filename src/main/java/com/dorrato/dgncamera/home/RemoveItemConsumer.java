package com.dorrato.dgncamera.home;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Consumer over EditState. alternate selects type 3, otherwise type 2. If no layer matches, the
 * list is left unchanged.
 */
public final class RemoveItemConsumer implements Consumer {
    public final boolean alternate;

    public RemoveItemConsumer(boolean alternate) {
        this.alternate = alternate;
    }

    @Override
    public final void accept(Object obj) {
        ArrayList annotations = ((EditState) obj).layers;
        // Remove the last layer of the matching type
        for (int size = annotations.size() - 1; size >= 0; size--) {
            if (((AnnotationLayer) annotations.get(size)).kind == (this.alternate ? 3 : 2)) {
                annotations.remove(size);
                return;
            }
        }
    }
}
