/*
 * Robolectric tests for ImageCompressionActivity, checked through ImageCompressionModel's live
 * data. One runs the debounced preview on the first photo, then the batch that writes each
 * compressed photo to the test gallery. The other checks that CompressionStateSupplier reports a
 * stop once stopRequested is set.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.ViewModelProvider;

import com.dorrato.dgncamera.R;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCompressionActivityTest {
    @Test
    public void previewsTheEncodeThenCompressesTheBatchToTheGallery() throws Exception {
        // The model comes from the default factory, so it has to be bound to this test's
        // Application.
        ToolTestPhotos.freshViewModels();
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> uris = new ArrayList<>();
        uris.add(ToolTestPhotos.photo(app, "c1.jpg", 400, 300));
        // One landscape and one portrait photo, 400 by 300 and 300 by 400.
        uris.add(ToolTestPhotos.photo(app, "c2.jpg", 300, 400));
        ImageCompressionActivity activity = Robolectric.buildActivity(ImageCompressionActivity.class,
                new Intent(app, ImageCompressionActivity.class).putStringArrayListExtra("uris", uris)).setup().get();
        ImageCompressionModel model = new ViewModelProvider(activity).get(ImageCompressionModel.class);
        // With target 200, the preview of the first, 400-wide photo must come out 200 wide.
        ImageCompressionActivity.getSettings(activity).target = 200;

        // The debounced preview encodes the selected photo with the settings.
        ImageCompressionActivity.schedulePreview(activity);
        ToolTestPhotos.await(() -> model.previewResult.getValue() != null);
        BitmapPair pair = model.previewResult.getValue();
        assertEquals("", pair.error);
        assertEquals(200, pair.outSize[0]);
        assertTrue(pair.estimatedBytes > 0);

        activity.findViewById(R.id.batch_start).performClick();
        // Done once a task exists, the model is idle and the latest result has enabled set to
        // false.
        ToolTestPhotos.await(() -> model.task != null && !model.busy && model.taskResult.getValue() != null && !model.taskResult.getValue().enabled);
        JSONObject task = model.taskResult.getValue().json;
        for (int i = 0; i < 2; i++) {
            JSONObject item = task.getJSONArray("items").getJSONObject(i);
            // Every item must reach status 2; the item's error text is the assertion message, so a
            // failure shows why.
            assertEquals(item.optString("error"), 2, item.getInt("status"));
            // The output uri must belong to the "media" provider that ToolTestPhotos.photo
            // registered.
            assertEquals("media", Uri.parse(item.getJSONObject("output").getString("uri")).getAuthority());
        }
    }

    @Test
    public void aPauseRequestStopsTheWorkerBetweenPhotos() {
        ImageCompressionModel model = new ImageCompressionModel(RuntimeEnvironment.getApplication());
        // Index 0 with no stop request: the supplier returns false, so the worker carries on.
        assertFalse(new CompressionStateSupplier(model, 0).getAsBoolean());
        model.stopRequested = true;
        assertTrue(new CompressionStateSupplier(model, 0).getAsBoolean());
    }
}
