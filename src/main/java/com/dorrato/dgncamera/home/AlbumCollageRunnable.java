/*
 * Deferred callback with two constructors, each fixing action. The first forwards an export choice
 * to an AlbumCollageActivity, and the second sets a style value on an EditorToolPanel and redraws
 * its controls.
 */
package com.dorrato.dgncamera.home;

public final class AlbumCollageRunnable implements Runnable {
    // 0 targets an AlbumCollageActivity, 1 an EditorToolPanel.
    public final int action;
    public final Object target;
    public final int value;
    public final boolean secondary;

    public AlbumCollageRunnable(AlbumCollageActivity albumCollageActivity, int value, boolean secondary) {
        this.action = 0;
        this.target = albumCollageActivity;
        this.value = value;
        this.secondary = secondary;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                AlbumCollageActivity.onExportOptionChosen((AlbumCollageActivity) this.target, this.value, this.secondary);
                return;
            default:
                EditorToolPanel editorToolPanel = (EditorToolPanel) this.target;
                // secondary picks the field: true stores value as shadowStyle, false stores it as
                // alignIndex.
                if (this.secondary) {
                    editorToolPanel.shadowStyle = value;
                } else {
                    editorToolPanel.alignIndex = value;
                }
                // The refresh comes after the assignment so the controls show the new value.
                editorToolPanel.refreshControls(editorToolPanel.document, editorToolPanel.interactive);
                return;
        }
    }

    /**
     * The boolean comes before value here, unlike in the other constructor.
     */
    public AlbumCollageRunnable(EditorToolPanel editorToolPanel, boolean secondary, int value) {
        this.action = 1;
        this.target = editorToolPanel;
        this.secondary = secondary;
        this.value = value;
    }
}
