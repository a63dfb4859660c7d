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

    public CollageExportClickListener(HomeCollageDialogs homeCollageDialogs, int[] iArr, RadioGroup radioGroup, int[] iArr2, RadioGroup radioGroup2, SeekBar seekBar) {
        this.dialogs = homeCollageDialogs;
        this.sizeIds = iArr;
        this.sizeGroup = radioGroup;
        this.sizeValues = iArr2;
        this.formatGroup = radioGroup2;
        this.qualityBar = seekBar;
    }

    @Override
    public final void onClick(View view) {
        HomeCollageDialogs homeCollageDialogs = dialogs;
        int[] iArr = sizeIds;
        RadioGroup radioGroup = sizeGroup;
        int[] iArr2 = sizeValues;
        RadioGroup radioGroup2 = formatGroup;
        SeekBar seekBar = qualityBar;
        int i = 2400;
        HomeCollageModel model = homeCollageDialogs.model;
        for (int i2 = 0; i2 < 3; i2++) {
            if (iArr[i2] == radioGroup.getCheckedRadioButtonId()) {
                i = iArr2[i2];
            }
        }
        try {
            boolean firstFormat = false;
            if (radioGroup2.getCheckedRadioButtonId() == R.id.collage_export_format_1) {
                firstFormat = true;
            }
            model.setExportSettings(firstFormat, i, seekBar.getProgress() + 60);
        } catch (IllegalStateException e) {
            homeCollageDialogs.showToast(e.getMessage());
            return;
        }
        HomeActivity homeActivity = homeCollageDialogs.activity;
        // The export stays pending until storage access is available.
        homeActivity.collageExportPermission = true;
        boolean granted = homeActivity.canWriteAlbum();
        if (granted) {
            homeActivity.collageExportPermission = false;
            homeCollageDialogs.dismissDialog();
            model.runTask(new BackgroundTaskRunner(model, model.exportSettings, 6), "拼图已保存到系统相册", "导出失败，草稿仍保留，可重试");
        }
    }
}
