/*
 * Applies one int value to the editor tool panel, with kind choosing the target. Kind 0 sets a
 * document value, 1 and 2 update the selected layer through ValueSetter modes 6 and 5, 3 handles a
 * color by tool mode, and any other kind sets the selected filter. Changes go through
 * updateDocument, or set a panel field and then call refreshControls.
 */
package com.dorrato.dgncamera.home;

public final class EditorActionTask implements Runnable {

    public final int kind;

    public final EditorToolPanel panel;

    public final int value;

    public EditorActionTask(EditorToolPanel panel, int value, int kind) {
        this.kind = kind;
        this.panel = panel;
        this.value = value;
    }

    @Override
    public void run() {
        EditorToolPanel panel = this.panel;

        switch (kind) {
            case 0:
            {
                    // Value 1 with an empty backgroundFile opens the background picker and leaves
                    // the document unchanged.
                    if (value == 1) {
                        if (panel.document.backgroundFile.isEmpty()) {
                            panel.activity.pickEditorBackground();
                            return;
                        }
                    }
                    panel.updateDocument(new ValueSetter(value, 4));
                    return;
            }

        case 1:
            {
                    panel.updateDocument(new ConsumerAction(3, new ValueSetter(value, 6), panel.preview.selectedId));
                    return;
            }

        case 2:
            {
                    panel.updateDocument(new ConsumerAction(3, new ValueSetter(value, 5), panel.preview.selectedId));
                    return;
            }

        case 3:
            {
                    // Tool mode 5 writes the color into the document. Modes 6 and 7 only store it
                    // as the default or outline color. Any other mode stores it as the default and
                    // also applies it to the current layer when one exists.
                    if (panel.toolMode == 5) {
                        panel.updateDocument(new ValueSetter(value, 7));
                    } else if (panel.toolMode == 6) {
                        panel.defaultColor = value;
                        panel.refreshControls(panel.document, panel.interactive);
                    } else if (panel.toolMode == 7) {
                        panel.outlineColor = value;
                        panel.refreshControls(panel.document, panel.interactive);
                    } else {
                        panel.defaultColor = value;
                        if (panel.currentLayer() != null) {
                            panel.updateDocument(new ConsumerAction(3, new ValueSetter(value, 8), panel.preview.selectedId));
                        } else {
                            panel.refreshControls(panel.document, panel.interactive);
                        }
                    }
                    return;
            }

        default:
            {
                    panel.selectedFilter = value;
                    panel.refreshControls(panel.document, panel.interactive);
                    return;
            }
        }
    }

}
