/*
 * One click listener type serves five ToolPhotoPickerActivity buttons. Modes 0 to 3 route to the
 * cancel, add, access and album handlers, and any other mode goes to the next handler; each
 * handler receives the activity and the clicked view.
 */
package com.dorrato.dgncamera.home;

import android.view.View;

public final class PickerClickListener implements View.OnClickListener {
    public final int mode; public final ToolPhotoPickerActivity activity;
    public PickerClickListener(ToolPhotoPickerActivity viewModel, int slot) {mode = slot; activity = viewModel;}

    @Override public void onClick(View v) {
        switch (mode) {
            case 0: ToolPhotoPickerActivity.handleCancelClick(activity, v);
                break;
            case 1:
                ToolPhotoPickerActivity.handleAddClick(activity, v);
                break;
            case 2:
                ToolPhotoPickerActivity.handleAccessClick(activity, v);
                break;
            case 3:
                ToolPhotoPickerActivity.handleAlbumClick(activity, v);
                break;

            default: ToolPhotoPickerActivity.handleNextClick(activity, v);
        }
    }
}
