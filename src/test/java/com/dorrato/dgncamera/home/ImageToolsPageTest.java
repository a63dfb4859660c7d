/*
 * Robolectric test of the image tools tab on HomeActivity. A recent entry stored as JSON in the
 * image_tools prefs appears as one row that reopens the photo picker for its tool and photo. The
 * GIF card opens the picker with tool 4, and the GIF drafts link opens GifMakerActivity in history
 * mode.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.dorrato.dgncamera.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageToolsPageTest {
    @Test
    public void toolCardsRecentItemsAndHistoriesOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stored before the activity is built, as HomeWorksTest.launch does.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("privacy_accepted", true).commit();
        String uri = ToolTestPhotos.photo(app, "recent.jpg", 40, 30);
        app.getSharedPreferences("image_tools", 0).edit().putString("recent", new JSONArray()
                .put(new JSONObject().put("uri", uri).put("tool", 2).put("time", 1L)).toString()).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Tab 1 is the tools tab.
        home.showTab(1);

        LinearLayout recent = home.findViewById(R.id.tools_recent);
        assertEquals(1, recent.getChildCount());
        // With one recent item the empty hint stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.tools_empty).getVisibility());
        recent.getChildAt(0).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(ToolPhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(2, picker.getIntExtra("tool", -1));
        // The picker receives the stored tool id, and the photo as its initial selection.
        assertEquals(uri, picker.getStringExtra("initial"));

        home.findViewById(R.id.tools_gif).performClick();
        // The picker intent was already taken above, so this is the one started by the GIF card.
        assertEquals(4, shadowOf(home).getNextStartedActivity().getIntExtra("tool", -1));
        home.findViewById(R.id.tools_gif_drafts).performClick();
        Intent drafts = shadowOf(home).getNextStartedActivity();
        assertEquals(GifMakerActivity.class.getName(), drafts.getComponent().getClassName());
        assertTrue(drafts.getBooleanExtra("history", false));
    }
}
