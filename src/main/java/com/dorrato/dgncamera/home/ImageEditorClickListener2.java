/*
 * Click listener that carries an item index into the image editor: action 0 reports a tool click
 * and any other code a color click, both through static ImageEditorActivity methods.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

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
                // index is fixed at construction, so each tool or color button gets its own
                // listener.
                ImageEditorActivity.onToolClick(this.activity, this.index, view);
                return;
            default:
                ImageEditorActivity.onColorClick(this.activity, this.index, view);
                return;
        }
    }
}
