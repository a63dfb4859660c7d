/*
 * Saves a collage photo's caption from the edit dialog. On click it reads the text, picks alpha
 * and size values, submits a CollageItemUpdater for that photo index through the model's
 * failOperation along with the message to show, and then closes the dialog. The dialog closes
 * right away and does not wait for the update to finish.
 */
package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

public final class SaveCaptionClickListener implements View.OnClickListener {
    public final CollageParams mode;
    public final CollagePhoto state;
    public final EditText input;
    public final int index;
    public final SeekBar alphaBar;
    public final SeekBar sizeBar;
    public final HomeCollageDialogs owner;

    public SaveCaptionClickListener(HomeCollageDialogs dialogs, int index, EditText input, CollageParams mode, SeekBar alphaBar, CollagePhoto state, SeekBar sizeBar) {
        this.owner = dialogs;
        this.index = index;
        this.input = input;
        this.mode = mode;
        this.alphaBar = alphaBar;
        this.state = state;
        this.sizeBar = sizeBar;
    }

    @Override
    public final void onClick(View v) {
        HomeCollageModel model = owner.model;
        String text = input.getText().toString();
        boolean fill = mode.fill;
        CollagePhoto item = state;
        // The seek bars are used only when photos fill their cells, e.g. progress 75 gives 0.75.
        // Otherwise the item keeps its alpha and size.
        float alphaP = fill ? alphaBar.getProgress() / 100f : item.x;
        float sizeP = fill ? sizeBar.getProgress() / 100f : item.y;
        model.failOperation(new CollageItemUpdater(model, index, text, alphaP, sizeP), "照片说明已保存");
        owner.dismissDialog();
    }
}
