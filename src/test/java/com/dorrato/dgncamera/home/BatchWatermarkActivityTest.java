/*
 * Two cases on the batch watermark page. The first opens it on two 80×60 photos, waits for the
 * preview, starts the batch and checks that both items end with status 2 and a MediaStore output,
 * that task.json is written, that the title switches to the results heading and that the history
 * lists the task. The second checks that a remembered PNG choice is marked, that two sliders map
 * 150 and 20 to 1.5 and 0.2 in the saved template, and that the stop supplier reports a stop only
 * once one is requested.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.dorrato.dgncamera.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatchWatermarkActivityTest {
    @Test
    public void startSavesEveryPhotoOfTheBatchToTheGallery() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> uris = new ArrayList<>();
        uris.add(ToolTestPhotos.photo(app, "a.jpg", 80, 60));
        uris.add(ToolTestPhotos.photo(app, "b.jpg", 80, 60));
        BatchWatermarkActivity activity = Robolectric.buildActivity(BatchWatermarkActivity.class,
                new Intent(app, BatchWatermarkActivity.class).putStringArrayListExtra("uris", uris)).setup().get();
        BatchWatermarkModel model = new ViewModelProvider(activity).get(BatchWatermarkModel.class);

        // The live preview renders the selected photo 300 ms after the screen opens.
        ToolTestPhotos.await(() -> model.previewResult.getValue() != null);
        // The photos carry no usable EXIF, so the label is the no-EXIF notice, and the preview
        // keeps the source width of 80.
        assertEquals("此照片缺少有效 EXIF，导出时隐藏拍摄时间", model.previewResult.getValue().label);
        assertEquals(80, model.previewResult.getValue().bitmap.getWidth());
        activity.findViewById(R.id.batch_start).performClick();
        // Waits until the task state is published with hasHistory false before reading its JSON.
        ToolTestPhotos.await(() -> model.taskState.getValue() != null && !model.taskState.getValue().hasHistory);

        JSONObject task = model.taskState.getValue().json;
        assertEquals(2, task.getJSONArray("items").length());
        for (int i = 0; i < 2; i++) {
            JSONObject item = task.getJSONArray("items").getJSONObject(i);
            // The item's error text is the assert message, so a failed item shows why it failed.
            assertEquals(item.optString("error"), 2, item.getInt("status"));
            assertEquals("media", Uri.parse(item.getJSONObject("output").getString("uri")).getAuthority());
        }
        assertTrue(new File(model.task.taskDir, "task.json").isFile());
        assertEquals("批量处理结果", ((TextView) activity.findViewById(R.id.batch_title)).getText().toString());
        // The task is listed in the history.
        activity.onHistoryClick(null);
        ToolTestPhotos.await(() -> model.stateChanged.getValue() != null);
        // The first history row's first column is the task folder name.
        assertEquals(model.task.taskDir.getName(), model.stateChanged.getValue().get(0)[0]);
    }

    @Test
    public void sizeAndOpacitySlidersSetTheirOwnValueAndAStopRequestCancels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The remembered PNG output differs from the stored template's JPG; the form marks PNG.
        DraftFiles.settings(app).edit().putBoolean("png", true).commit();
        BatchWatermarkActivity activity = Robolectric.buildActivity(BatchWatermarkActivity.class,
                new Intent(app, BatchWatermarkActivity.class)).setup().get();
        ArrayList<View> marked = new ArrayList<>();
        activity.findViewById(R.id.batch_config).findViewsWithText(marked, "✓ PNG", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, marked.size());
        // Slider 0 is size and slider 1 opacity, each divided by 100: 150 gives 1.5 and 20 gives
        // 0.2.
        new SliderListener(activity, 0).accept(150);
        new SliderListener(activity, 1).accept(20);
        // changed stores the form as template_3 in the batch_watermark prefs, which is read back
        // below.
        activity.changed();
        JSONObject config = new JSONObject(app.getSharedPreferences("batch_watermark", 0).getString("template_3", "{}"));
        assertEquals(1.5, config.getDouble("size"), 0.001);
        assertEquals(0.2, config.getDouble("opacity"), 0.001);

        BatchWatermarkModel model = new ViewModelProvider(activity).get(BatchWatermarkModel.class);
        // With busy set and no stop requested the supplier returns false; setting stopRequested
        // makes it return true.
        model.busy = true;
        assertFalse(new BatchWatermarkSupplier(model, 0).getAsBoolean());
        model.stopRequested = true;
        assertTrue(new BatchWatermarkSupplier(model, 0).getAsBoolean());
    }
}
