/*
 * Shows and edits how pictures are saved: PNG or JPG output, photo and collage JPG quality, and
 * whether to keep the original. onCreate inflates the page, read() loads the stored values into
 * fields, and bind() pushes those fields into the widgets. Each user change updates a field and
 * calls save(), which writes all four values through DraftFiles.writeSaveSettings. If that write
 * throws, the stored values are read back and rebound, so the screen always shows what was
 * persisted. The listener classes reach the private members through the static entry points at the
 * bottom.
 */
package com.dorrato.dgncamera.home;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dorrato.dgncamera.R;

public final class ToolSaveSettingsActivity extends ToolPageActivity {
    /**
     * True selects PNG output; bind() then disables and dims both quality sliders, and the labels
     * mark them as not applicable.
     */
    private boolean png;
    /**
     * Photo JPG quality in percent. bind() shows it as progress photo - 1 on a 0..99 bar, so a
     * value of 85 appears as progress 84.
     */
    private int photo;
    /**
     * Collage JPG quality in percent. bind() shows it as progress collage - 60 on a 0..40 bar, so
     * a value of 90 appears as progress 30, and 60..100 fills the bar.
     */
    private int collage;
    private boolean keepOriginal;
    /**
     * True only while bind() writes the widgets, so the keep-original and format handlers ignore
     * the callbacks that these programmatic changes fire.
     */
    private boolean binding;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        title(getString(R.string.app_name));
        findViewById(R.id.tool_page_status).setVisibility(View.GONE);
        getLayoutInflater().inflate(R.layout.page_save_settings, body, true);
        // read() must run before bind(), because bind() renders the fields that read() fills.
        read();
        bind();
        ((TextView) findViewById(R.id.save_location)).setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "本地相册 · Pictures/OmniCamera" : "本地系统相册（由系统分配位置）");
        ((SwitchCompat) findViewById(R.id.save_keep_original)).setOnCheckedChangeListener(new CheckChangeListener(this, 2));
        ((RadioGroup) findViewById(R.id.save_format)).setOnCheckedChangeListener(new RadioCheckedListener(this, 2));
        // The quality sliders get their listeners only after the first bind() has set their range
        // and progress.
        quality(R.id.save_photo_quality, false);
        quality(R.id.save_collage_quality, true);
    }

    private void read() {
        png = DraftFiles.readOutputPng(this);
        photo = DraftFiles.readQuality(this);
        collage = DraftFiles.collageQuality(this);
        // The keep-original switch defaults to off when nothing has been stored under
        // "keep_original".
        keepOriginal = getSharedPreferences("tool_save_settings", MODE_PRIVATE).getBoolean("keep_original", false);
    }

    private void bind() {
        // The flag stops setChecked and check below from feeding back into save().
        binding = true;
        ((SwitchCompat) findViewById(R.id.save_keep_original)).setChecked(keepOriginal);
        ((SwitchCompat) findViewById(R.id.save_keep_original)).setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        ((SwitchCompat) findViewById(R.id.save_keep_original)).setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, new int[]{}}, new int[]{-15039, -11116441}));
        ((RadioGroup) findViewById(R.id.save_format)).check(png ? R.id.save_png : R.id.save_jpg);
        SeekBar p = findViewById(R.id.save_photo_quality);
        SeekBar c = findViewById(R.id.save_collage_quality);
        p.setMax(99);
        p.setProgress(photo - 1);
        c.setMax(40);
        c.setProgress(collage - 60);
        // PNG makes both sliders inert; their stored quality values are kept unchanged for a later
        // switch back to JPG.
        p.setEnabled(!png);
        c.setEnabled(!png);
        p.setAlpha(png ? .4f : 1f);
        c.setAlpha(png ? .4f : 1f);
        labels();
        binding = false;
    }

    private void labels() {
        ((TextView) findViewById(R.id.save_photo_label)).setText("照片质量（JPG）  " + photo + "%" + (png ? " · PNG不适用" : ""));
        ((TextView) findViewById(R.id.save_collage_label)).setText("拼图质量（JPG）  " + collage + "%" + (png ? " · PNG不适用" : ""));
    }

    private void quality(int id, boolean isCollage) {
        ((SeekBar) findViewById(id)).setOnSeekBarChangeListener(new SaveSettingsSeekListener(this, isCollage));
    }

    /**
     * save() persists all settings at once, whichever control changed; on success it rebinds so
     * the slider enabled state follows the format, and it clears the status line.
     */
    private void save() {
        try {
            DraftFiles.writeSaveSettings(this, png, photo, collage, keepOriginal);
            bind();
            status("");
        } catch (Exception e) {
            // On failure the fields are reloaded from storage, so the unsaved change is dropped
            // and the UI reverts to the last stored settings.
            read();
            bind();
            status("保存失败，已恢复上次设置，请重试");
        }
    }

    private void onKeepOriginalChanged(CompoundButton button, boolean checked) {
        if (!binding) {
            keepOriginal = checked;
            save();
        }
    }

    private void onFormatChanged(RadioGroup group, int id) {
        if (!binding) {
            png = id == R.id.save_png;
            save();
        }
    }

    @Override
    public void status(String message) {
        super.status(message);
        // The status view is visible only for a non-empty message; save("") therefore hides it.
        findViewById(R.id.tool_page_status).setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // Entry points for the listener classes in this package.
    public static void dispatchKeepOriginalChanged(ToolSaveSettingsActivity activity, CompoundButton button, boolean checked) {
        activity.onKeepOriginalChanged(button, checked);
    }

    public static void dispatchFormatChanged(ToolSaveSettingsActivity activity, RadioGroup group, int id) {
        activity.onFormatChanged(group, id);
    }

    public static boolean isBinding(ToolSaveSettingsActivity activity) {
        return activity.binding;
    }

    public static void setCollage(ToolSaveSettingsActivity activity, int collage) {
        activity.collage = collage;
    }

    public static void setPhoto(ToolSaveSettingsActivity activity, int photo) {
        activity.photo = photo;
    }

    public static void updateLabels(ToolSaveSettingsActivity activity) {
        activity.labels();
    }

    public static void saveSettings(ToolSaveSettingsActivity activity) {
        activity.save();
    }
}
