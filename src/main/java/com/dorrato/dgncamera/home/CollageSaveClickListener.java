/*
 * Validates and saves the collage settings dialog when its save button is clicked. It parses the
 * photo count and maps the checked radio buttons to a column count and an aspect mode by matching
 * them against radioIds. The alignment switch goes straight into the "home_collage" preferences,
 * while the remaining values go to the model as a CollageSettingsTask before the dialog is
 * dismissed.
 */
package com.dorrato.dgncamera.home;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

public final class CollageSaveClickListener implements View.OnClickListener {
  public final HomeCollageDialogs owner;
  public final EditText countInput;
  public final CollageParams photoCount;
  public final int[][] radioIds;
  public final RadioGroup columnsGroup;
  public final RadioGroup rowsGroup;
  public final SwitchCompat alignSwitch;
  public final SeekBar spacingBar;
  public final RadioGroup styleGroup;
  public final SwitchCompat autoSaveSwitch;
  public final SwitchCompat keepOriginalSwitch;
  public final EditText titleInput;
  public final boolean replaceExisting;

  public CollageSaveClickListener(HomeCollageDialogs owner, EditText countInput, CollageParams photoCount,
      int[][] radioIds, RadioGroup columnsGroup, RadioGroup rowsGroup, SwitchCompat alignSwitch,
      SeekBar spacingBar, RadioGroup styleGroup, SwitchCompat autoSaveSwitch, SwitchCompat keepOriginalSwitch,
      EditText titleInput, boolean replaceExisting) {
    this.owner = owner;
    this.countInput = countInput;
    this.photoCount = photoCount;
    this.radioIds = radioIds;
    this.columnsGroup = columnsGroup;
    this.rowsGroup = rowsGroup;
    this.alignSwitch = alignSwitch;
    this.spacingBar = spacingBar;
    this.styleGroup = styleGroup;
    this.autoSaveSwitch = autoSaveSwitch;
    this.keepOriginalSwitch = keepOriginalSwitch;
    this.titleInput = titleInput;
    this.replaceExisting = replaceExisting;
  }

  @Override
  public final void onClick(View view) {
    EditText countInput = this.countInput;
    int requestedCount;
    // An empty or non-numeric field shows the range hint on the input and leaves the dialog open.
    try {
      requestedCount = Integer.parseInt(countInput.getText().toString());
    } catch (NumberFormatException exception) {
      countInput.setError("请输入2–16");
      return;
    }
    // The count must lie in 2..16 and must not be below the number of images already held. For
    // example, with 5 images taken, 4 is rejected even though it is in range.
    if (requestedCount >= 2 && requestedCount <= 16 && requestedCount >= this.photoCount.images.size()) {
      int columns = 1;
      // radioIds[0] holds four column buttons, and the button at index i means i + 1 columns; if
      // none is checked, columns stays 1.
      for (int index = 0; index < 4; index++) {
        if (this.radioIds[0][index] == this.columnsGroup.getCheckedRadioButtonId())
          columns = index + 1;
      }
      int aspectMode = 0;
      // radioIds[1] holds three buttons whose index 0..2 becomes the aspect mode; if none matches,
      // the mode stays 0.
      for (int index = 0; index < 3; index++) {
        if (this.radioIds[1][index] == this.rowsGroup.getCheckedRadioButtonId())
          aspectMode = index;
      }
      HomeCollageDialogs dialogs = this.owner;
      // Mode 0 is MODE_PRIVATE; alignment is stored here directly and is not part of the task
      // passed to the model.
      dialogs.activity.getSharedPreferences("home_collage", 0)
        .edit().putBoolean("alignment", this.alignSwitch.isChecked()).apply();
      HomeCollageModel model = dialogs.model;
      int mode = this.spacingBar.getProgress();
      // The style flag is true only when the second button of radioIds[2] is checked.
      boolean style = this.styleGroup.getCheckedRadioButtonId() == this.radioIds[2][1];
      boolean autoSave = this.autoSaveSwitch.isChecked();
      boolean keepOriginal = this.keepOriginalSwitch.isChecked();
      String title = this.titleInput.getText().toString();
      model.failOperation(new CollageSettingsTask(
        model, columns, requestedCount, mode, aspectMode, style,
        autoSave, keepOriginal, title
      ), "拼拍设置已保存");
      dialogs.dismissDialog();
      // When replaceExisting is set, the dialogs owner is also marked closed after dismissal.
      if (this.replaceExisting) {
        dialogs.closed = true;
      }
      return;
    }
    // Reached for a number that parsed but is out of range, such as 1, 17, or fewer than the
    // photos already taken.
    countInput.setError("范围2–16，不能少于已拍张数");
  }
}
