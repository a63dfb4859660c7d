/*
 * Robolectric tests of ToolPhotoPickerActivity. With tool 2 and two readable photos, Next records
 * both in the image_tools recent prefs and starts ImageCompressionActivity with the same uris in
 * order. With tool 3 and seventeen photos, Next shows a toast and starts nothing.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;

import com.dorrato.dgncamera.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolPhotoPickerActivityTest {
    @Test
    public void nextChecksTheFilesRecordsThemAndOpensTheTool() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> uris = new ArrayList<>();
        uris.add(ToolTestPhotos.photo(app, "p1.jpg", 40, 30));
        uris.add(ToolTestPhotos.photo(app, "p2.jpg", 40, 30));
        ToolPhotoPickerActivity activity = Robolectric.buildActivity(ToolPhotoPickerActivity.class,
                new Intent(app, ToolPhotoPickerActivity.class).putExtra("tool", 2).putStringArrayListExtra("initial_uris", uris)).setup().get();
        // Waits until both initial photos appear in the grid.
        ToolTestPhotos.await(() -> ((GridView) activity.findViewById(R.id.picker_grid)).getAdapter().getCount() == 2);

        activity.findViewById(R.id.picker_next).performClick();
        // peek leaves the intent queued, so it can be taken and checked below.
        ToolTestPhotos.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageCompressionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uris, next.getStringArrayListExtra("uris"));
        // Recent entries are stored as a JSON array string, one entry per photo, each carrying the
        // tool id.
        JSONArray recent = new JSONArray(app.getSharedPreferences("image_tools", 0).getString("recent", "[]"));
        assertEquals(2, recent.length());
        assertEquals(2, recent.getJSONObject(0).getInt("tool"));
    }

    @Test
    public void theAlbumCollageRefusesMoreThanSixteenPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> uris = new ArrayList<>();
        // The paths do not exist; the refusal needs no readable file and is asserted right after
        // the click without waiting.
        for (int i = 0; i < 17; i++) uris.add("file:///none/" + i + ".jpg");
        ToolPhotoPickerActivity activity = Robolectric.buildActivity(ToolPhotoPickerActivity.class,
                new Intent(app, ToolPhotoPickerActivity.class).putExtra("tool", 3).putStringArrayListExtra("initial_uris", uris)).setup().get();
        activity.findViewById(R.id.picker_next).performClick();
        // Sixteen is the limit for tool 3, so 17 is one too many.
        assertEquals("相册拼图最多 16 张，请先移除部分照片", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
