package com.dorrato.dgncamera.home;

import android.view.View;

/**
 * Holds the slot index. Action 0 routes to onToolClick, and any other value to onColorClick.
 */
public final class ImageEditorClickListener2 implements View.OnClickListener {
    public final int action;
    public final ImageEditorActivity activity; // 所属Activity
    public final int index;

    public ImageEditorClickListener2(ImageEditorActivity activity, int index, int action) {
        this.action = action;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.switchTab(this.index);
                return;
            default:
                // A filter cell: the filter index commits a new history entry.
                if (!this.activity.ready()) return;
                EditState edit = this.activity.state.copy();
                edit.filter = this.index;
                this.activity.model.applyOperation(edit);
                return;
        }
    }
}
