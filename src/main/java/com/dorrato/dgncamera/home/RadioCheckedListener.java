/*
 * Radio group listener that forwards a change of selection. Action 0 runs a DispatchRunnable and
 * ignores which button was chosen, action 1 passes the group and id to the image editor, and any
 * other action passes them to the save settings format handler.
 */
package com.dorrato.dgncamera.home;

import android.widget.RadioGroup;

public final class RadioCheckedListener implements RadioGroup.OnCheckedChangeListener {
    // Selects how the target is notified.
    public final int action;
    public final Object target;

    public RadioCheckedListener(Object obj, int action) {
        this.action = action;
        this.target = obj;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        switch (this.action) {
            case 0:
                ((DispatchRunnable) target).run();
                return;
            case 1:
                ImageEditorActivity.onOptionChecked((MultiTaskRunnable) target, radioGroup, i);
                return;
            default:
                ToolSaveSettingsActivity.dispatchFormatChanged((ToolSaveSettingsActivity) target, radioGroup, i);
                return;
        }
    }
}
