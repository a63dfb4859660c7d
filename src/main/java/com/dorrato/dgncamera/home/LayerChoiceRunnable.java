/*
 * Carries out an image-editor tool action on an EditorToolPanel. Kind 0 and kinds 5 and above open
 * the text dialog with false or true. Kind 1 lists the current layers for selection. Kind 2
 * updates the document with the selected id and clears the selection. Kind 3 applies a fixed
 * document update. Kind 4 adds a sticker layer and selects it. Document changes go through
 * updateDocument with a consumer object, and selection is then set on the preview.
 */
package com.dorrato.dgncamera.home;

import android.widget.Toast;

import java.util.ArrayList;

/**
 * Editor tool actions, selected by {@code kind}.
 */
public final class LayerChoiceRunnable implements Runnable {
    public final int kind;
    public final EditorToolPanel owner;

    public LayerChoiceRunnable(EditorToolPanel owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.showTextDialog(false);
                return;
            case 1: {
                ArrayList params = new ArrayList();
                EditorToolPanel editor = this.owner;
                for (Object item : editor.document.layers) {
                    AnnotationLayer paramsLayer = (AnnotationLayer) item;
                    // Tool mode 3 lists layers of kind 0 (text layers, labelled by their text).
                    // Every other mode lists kind 1 layers, labelled by sticker.
                    if (paramsLayer.kind == (editor.toolMode == 3 ? 0 : 1)) {
                        params.add(paramsLayer);
                    }
                }
                if (params.isEmpty()) {
                    Toast.makeText(editor.activity, "还没有可选图层", Toast.LENGTH_SHORT).show();
                    return;
                }
                int length = params.size();
                // One extra slot is reserved for the trailing cancel entry. Its action is never
                // assigned and stays null.
                String[] labels = new String[length + 1];
                Runnable[] actions = new Runnable[length + 1];
                for (int i = 0; i < params.size(); i++) {
                    AnnotationLayer annotationLayer = (AnnotationLayer) params.get(i);
                    StringBuilder sb = new StringBuilder();
                    int number = i + 1;
                    // Labels are numbered from 1 in list order, for example "2 · " followed by the
                    // layer's text or its sticker label.
                    sb.append(number);
                    sb.append(" · ");
                    Object label;
                    if (annotationLayer.kind == 0) {
                        label = annotationLayer.text;
                    } else {
                        label = DraftFiles.stickerLabels[annotationLayer.sticker];
                    }
                    sb.append(label);
                    labels[i] = sb.toString();
                    actions[i] = new AlbumCollageResultAction(23, editor, annotationLayer);
                }
                labels[params.size()] = "取消";
                WatermarkImageUtils.showEditorDialog(editor.activity, "选择图层", "", null, labels, actions);
                return;
            }
            case 2: {
                EditorToolPanel editor = this.owner;
                ImageEditorPreview preview = editor.preview;
                // The selected id is read before selectItem(null) clears it, so the update still
                // receives the layer that was selected.
                String selectedId = preview.selectedId;
                editor.updateDocument(new ActionConsumer(selectedId, 2));
                preview.selectItem(null);
                return;
            }
            case 3:
                this.owner.updateDocument(new AlbumCollageConsumer(4));
                return;
            case 4: {
                EditorToolPanel editor = this.owner;
                AnnotationLayer layer = editor.createLayer(1);
                // The new layer always starts with sticker 0. Its id is selected after the
                // document update, so the preview selects a layer that is already in the document.
                layer.sticker = 0;
                editor.updateDocument(new ResultConsumer(layer, 4));
                editor.preview.selectItem(layer.id);
                return;
            }
            default:
                this.owner.showTextDialog(true);
                return;
        }
    }
}
