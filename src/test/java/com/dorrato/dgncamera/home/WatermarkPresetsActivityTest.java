/*
 * Tests one preset end to end. BatchWatermarkActivity, opened in preset edit mode with index -1
 * and an empty snapshot, saves a new preset named through a dialog. WatermarkPresetsActivity then
 * copies it under the default copy name and refuses a second copy with the same name. Its use
 * button starts ToolPhotoPickerActivity with tool 1 and the preset's config as JSON. Saved presets
 * are read back as a JSON array from the presets key of batch_watermark preferences.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dorrato.dgncamera.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WatermarkPresetsActivityTest {
    /** Types a name into the open name prompt and presses save. */
    private static void enterName(String name) {
        // Relies on the prompt being the latest dialog shown, with the EditText as the first child
        // of the content frame and save as the first action button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = (EditText) ((FrameLayout) dialog.findViewById(R.id.editor_dialog_content)).getChildAt(0);
        // Passing null keeps the suggested text, which is how the copies below take their default
        // name.
        if (name != null) input.setText(name);
        ((LinearLayout) dialog.findViewById(R.id.editor_dialog_actions)).getChildAt(0).performClick();
    }

    private static JSONArray presets(Application app) throws Exception {
        // A missing key reads as an empty array, so length() is 0 before any save.
        return new JSONArray(app.getSharedPreferences("batch_watermark", 0).getString("presets", "[]"));
    }

    @Test
    public void newPresetIsSavedCopiedAndUsedWithThePicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BatchWatermarkActivity editor = Robolectric.buildActivity(BatchWatermarkActivity.class,
                new Intent(app, BatchWatermarkActivity.class).putExtra("edit_watermark_preset", true)
                        .putExtra("watermark_preset_index", -1).putExtra("watermark_presets_snapshot", "[]")).setup().get();
        // In edit mode batch_start opens the name prompt, and saving there finishes the editor.
        editor.findViewById(R.id.batch_start).performClick();
        enterName("巡检模板");
        assertTrue(editor.isFinishing());
        assertEquals("巡检模板", presets(app).getJSONObject(0).getString("name"));

        WatermarkPresetsActivity list = Robolectric.buildActivity(WatermarkPresetsActivity.class).setup().get();
        LinearLayout body = list.findViewById(R.id.tool_page_body);
        body.findViewById(R.id.custom_copy).performClick();
        enterName(null);
        // The copy's default name is the original name followed by 副本, and it is stored at index
        // 1.
        assertEquals("巡检模板副本", presets(app).getJSONObject(1).getString("name"));
        // A second copy under the same name is refused and nothing is added.
        body.findViewById(R.id.custom_copy).performClick();
        enterName(null);
        assertEquals(2, presets(app).length());

        body.findViewById(R.id.custom_use).performClick();
        Intent picker = shadowOf(list).getNextStartedActivity();
        assertEquals(ToolPhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("tool", 0));
        // The config handed to the picker is expected to hold template 3.
        assertEquals(3, new JSONObject(picker.getStringExtra("watermark_preset_config")).getInt("template"));
    }
}
