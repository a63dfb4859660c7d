/*
 * Reads the export dialog's size, format and quality controls, stores them on the collage model,
 * and starts the export task once album write access is granted.
 */
package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.dorrato.dgncamera.R;

public final class CollageExportClickListener implements android.view.View.OnClickListener {
    public final HomeCollageDialogs dialogs;
    public final int[] sizeIds;
    public final RadioGroup sizeGroup;
    public final int[] sizeValues;
    public final RadioGroup formatGroup;
    public final SeekBar qualityBar;

    public CollageExportClickListener(HomeCollageDialogs homeCollageDialogs, int[] sizeIds, RadioGroup sizeGroup, int[] sizeValues, RadioGroup formatGroup, SeekBar seekBar) {
        this.dialogs = homeCollageDialogs;
        this.sizeIds = sizeIds;
        this.sizeGroup = sizeGroup;
        this.sizeValues = sizeValues;
        this.formatGroup = formatGroup;
        this.qualityBar = seekBar;
    }

    @Override
    public final void onClick(View view) {
        HomeCollageDialogs homeCollageDialogs = dialogs;
        // Kept when no size button matches the checked id, e.g. when nothing is checked and
        // getCheckedRadioButtonId returns -1.
        int size = 2400;
        HomeCollageModel model = homeCollageDialogs.model;
        // Only the first three entries of sizeIds and sizeValues are read, so both arrays need at
        // least three.
        for (int i = 0; i < 3; i++) {
            if (sizeIds[i] == sizeGroup.getCheckedRadioButtonId()) {
                size = sizeValues[i];
            }
        }
        try {
            boolean firstFormat = false;
            if (formatGroup.getCheckedRadioButtonId() == R.id.collage_export_format_1) {
                firstFormat = true;
            }
            // Quality is the seek bar progress plus 60, so progress 25 gives 85.
            model.setExportSettings(firstFormat, size, qualityBar.getProgress() + 60);
        } catch (IllegalStateException e) {
            homeCollageDialogs.showToast(e.getMessage());
            return;
        }
        HomeActivity homeActivity = homeCollageDialogs.activity;
        // The export stays pending until storage access is available.
        homeActivity.collageExportPermission = true;
        // Without access, the pending flag stays set and nothing else happens here.
        boolean granted = homeActivity.canWriteAlbum();
        if (granted) {
            homeActivity.collageExportPermission = false;
            homeCollageDialogs.dismissDialog();
            // The task gets the model's export settings along with a success message and a failure
            // message.
            model.runTask(new BackgroundTaskRunner(model, model.exportSettings, 6), "拼图已保存到系统相册", "导出失败，草稿仍保留，可重试");
        }
    }
}
