/*
 * Click listener whose mode is set by the constructor used. Mode 0 closes a bottom sheet and then
 * runs the Runnable at index in the given array, if that slot is non-null. Mode 1 opens
 * ToolPhotoPickerActivity for a tool index and can pass an initial URI.
 */
package com.dorrato.dgncamera.home;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.Serializable;

public final class BottomSheetClickListener implements android.view.View.OnClickListener {
    // 0 runs a bottom sheet action, 1 opens the photo picker for a tool.
    public final int action;
    public final Object owner;
    /**
     * Holds the Runnable array in mode 0 and the initial URI string in mode 1; arrays and String
     * are both Serializable, so one field fits both.
     */
    public final Serializable payload;
    public final int index;

    public BottomSheetClickListener(ImageToolsPage homeToolsPanel, int toolTypeIndex, String initialUri) {
        this.action = 1;
        this.index = toolTypeIndex;
        this.owner = homeToolsPanel;
        this.payload = initialUri;
    }

    public BottomSheetClickListener(BottomSheetDialog bottomSheetDialog, Runnable[] runnableArr, int index) {
        this.action = 0;
        this.index = index;
        this.owner = bottomSheetDialog;
        this.payload = runnableArr;
    }

    @Override
    public final void onClick(View view) {
        final int toolId;
        String initialUri;
        switch (action) {
            case 0:
                AppCompatDialog dialog = (BottomSheetDialog) this.owner;
                Runnable[] runnableArr = (Runnable[]) this.payload;
                // The sheet is dismissed before the action runs; a null slot only closes the
                // sheet.
                dialog.dismiss();
                // index must be inside the array, or this throws ArrayIndexOutOfBoundsException.
                Runnable runnable = runnableArr[this.index];
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            default:
                ImageToolsPage homeToolsPanel = (ImageToolsPage) this.owner;
                toolId = this.index;
                initialUri = (String) this.payload;
                // Clamps the tool index to 0..4, so 7 becomes 4 and -2 becomes 0.
                int selectedToolIndex = Math.max(0, Math.min(4, toolId));
                Context context = homeToolsPanel.context;
                Intent intent = new Intent(context, ToolPhotoPickerActivity.class).putExtra("tool", selectedToolIndex);
                // With no initial URI the extra is left out entirely.
                if (initialUri != null) {
                    intent.putExtra("initial", initialUri);
                }
                context.startActivity(intent);
                break;
        }
    }
}
