/*
 * Robolectric tests of ToolSaveSettingsActivity. Choices made with its switch, radio buttons and
 * quality bar are stored at once in the preferences that DraftFiles reads. A task run through
 * perform that throws leaves the page idle, with a visible retry status and no success callback.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dorrato.dgncamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolSaveSettingsActivityTest {
    @Test
    public void choicesAreStoredWhereTheExportersReadThem() {
        ToolSaveSettingsActivity activity = Robolectric.buildActivity(ToolSaveSettingsActivity.class).setup().get();
        ((SwitchCompat) activity.findViewById(R.id.save_keep_original)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.save_png)).setChecked(true);
        // Reads back through DraftFiles, so the test checks the stored values rather than the
        // views.
        SharedPreferences prefs = DraftFiles.settings(activity);
        assertTrue(prefs.getBoolean("keep_original", false));
        assertTrue(DraftFiles.readOutputPng(activity));
        // Quality does not apply to PNG, so both bars are off.
        assertFalse(activity.findViewById(R.id.save_photo_quality).isEnabled());

        ((RadioButton) activity.findViewById(R.id.save_jpg)).setChecked(true);
        SeekBar photo = activity.findViewById(R.id.save_photo_quality);
        // The listener calls that follow mimic a drag: a user change to 59, then the release that
        // stores the value.
        photo.setProgress(59);
        new SaveSettingsSeekListener(activity, false).onProgressChanged(photo, 59, true);
        new SaveSettingsSeekListener(activity, false).onStopTrackingTouch(photo);
        // Progress 59 is stored as quality 60.
        assertEquals(60, DraftFiles.readQuality(activity));
        assertTrue(((TextView) activity.findViewById(R.id.save_photo_label)).getText().toString().contains("60%"));
    }

    @Test
    public void aFailedTaskLeavesAStatusAndThePageUsable() throws Exception {
        ToolSaveSettingsActivity activity = Robolectric.buildActivity(ToolSaveSettingsActivity.class).setup().get();
        boolean[] succeeded = {false};
        // The task throws IOException; the second runnable is the success callback and must not
        // run.
        activity.perform(() -> { throw new java.io.IOException("磁盘已满"); }, () -> succeeded[0] = true);
        // busy clears once the failed task has been handled.
        ToolTestPhotos.await(() -> !activity.busy);
        assertFalse(succeeded[0]);
        TextView status = activity.findViewById(R.id.tool_page_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertTrue(status.getText().toString().endsWith("已有数据保留，可重试"));
    }
}
