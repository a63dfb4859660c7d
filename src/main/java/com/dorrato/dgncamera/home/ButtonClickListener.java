/*
 * Routes a view click to one of several static click handlers, chosen by kind, and passes each the
 * stored action plus the clicked view. Kinds 0 and 1 go to BatchWatermarkActivity, kinds 2 and 3
 * to ImageCompressionActivity, and any other value to ImageEditorActivity, so one listener class
 * serves buttons on three screens.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class ButtonClickListener implements
        View.OnClickListener {

    public final int kind;

    public final Runnable action;

    public ButtonClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public void onClick(View view) {

        switch (kind) {
            case 0:
            {
                    BatchWatermarkActivity.runButtonClick(action, view);
                    return;
            }

        case 1:
            {
                    BatchWatermarkActivity.runCheckClick(action, view);
                    return;
            }

        case 2:
            {
                    ImageCompressionActivity.runOnClick(action, view);
                    return;
            }

        case 3:
            {
                    ImageCompressionActivity.runOnOptionClick(action, view);
                    return;
            }

        default:
            {
                    ImageEditorActivity.runOnClick(action, view);
                    return;
            }
        }
    }

}
