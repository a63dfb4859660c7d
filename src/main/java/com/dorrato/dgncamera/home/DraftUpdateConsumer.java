/*
 * Applies an annotation layer to the EditState handed to accept. In append mode the layer is added
 * at the end. Otherwise it replaces the first layer with an equal id.
 */
package com.dorrato.dgncamera.home;

import java.util.function.Consumer;

public final class DraftUpdateConsumer implements Consumer {

    public DraftUpdateConsumer(boolean append, AnnotationLayer editorLayer) {
        this.append = append;
        this.draft = editorLayer;
    }

    public final boolean append;
    public final AnnotationLayer draft;

    @Override
    public final void accept(Object obj) {
        EditState document = (EditState) obj;
        boolean append = this.append;
        AnnotationLayer editorLayer = this.draft;
        if (append) {
            document.layers.add(editorLayer);
            return;
        }
        // Only the first layer with a matching id is replaced; if none matches, the document is
        // left unchanged and the layer is not added.
        for (int i = 0; i < document.layers.size(); i++) {
            if (((AnnotationLayer) document.layers.get(i)).id.equals(editorLayer.id)) {
                document.layers.set(i, editorLayer);
                return;
            }
        }
    }
}
