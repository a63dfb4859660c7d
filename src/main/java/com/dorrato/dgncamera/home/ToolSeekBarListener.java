package com.dorrato.dgncamera.home;

import android.widget.SeekBar;

/**
 * Size slider of the editor's layer tools. The value shown is progress + min. Text (3) and sticker
 * (4) sizes and the canvas photo scale (5) are committed on release, so a drag adds one history
 * entry; the drawing (6) and mask (7) widths only set the template for the next stroke.
 */
public final class ToolSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final EditorToolPanel panel;
    public final int min;

    public ToolSeekBarListener(EditorToolPanel panel, int min) {
        this.panel = panel;
        this.min = min;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int value = progress + min;
        panel.valueView.setText(String.valueOf(value));
        if (panel.updatingSeekBar) return;
        if (panel.toolMode == 6) panel.spacingStep = value / 1000f;
        else if (panel.toolMode == 7) panel.offsetStep = value / 1000f;
        else return;
        panel.refreshControls(panel.document, panel.interactive);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int value = seekBar.getProgress() + min;
        int tool = panel.toolMode;
        if (tool == 5) {
            panel.updateDocument(next -> ((EditState) next).photoScale = value / 100f);
        } else if (tool == 3 || tool == 4) {
            String id = panel.preview.selectedId;
            panel.updateDocument(next -> {
                AnnotationLayer layer = ((EditState) next).findLayer(id);
                if (layer != null) layer.size = value / (tool == 3 ? 1000f : 100f);
            });
        }
    }
}
