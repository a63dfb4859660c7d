/*
 * Tests the favourites screen. It starts with no favourite rows. Running
 * WatermarkFavoritesRunnable with 1 fills the body with 20 catalog rows, and starring 卸货记录 stores
 * favorite_8 in batch_watermark preferences. Back then shows only that favourite, and its use
 * button returns template 8 to the caller.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatermarkFavoritesActivityTest {
    /**
     * Counts only children that carry a use button, so any other child of the body, such as a
     * header, is left out.
     */
    private static int rows(LinearLayout body) {
        int count = 0;
        for (int i = 0; i < body.getChildCount(); i++) if (body.getChildAt(i).findViewById(R.id.favorite_use) != null) count++;
        return count;
    }

    /**
     * Finds the row whose name text matches exactly; the AssertionError carries the name, so a
     * missing template is easy to spot.
     */
    private static android.view.View row(LinearLayout body, String name) {
        for (int i = 0; i < body.getChildCount(); i++) {
            TextView title = body.getChildAt(i).findViewById(R.id.favorite_name);
            if (title != null && title.getText().toString().equals(name)) return body.getChildAt(i);
        }
        throw new AssertionError(name);
    }

    @Test
    public void favouriteFromCatalogIsListedAndReturnedToTheCaller() {
        WatermarkFavoritesActivity activity = Robolectric.buildActivity(WatermarkFavoritesActivity.class).setup().get();
        LinearLayout body = activity.findViewById(R.id.tool_page_body);
        assertEquals(0, rows(body));

        // Run directly on the test thread, so the 20 catalog rows are in the body as soon as run
        // returns.
        new WatermarkFavoritesRunnable(activity, 1).run();
        assertEquals(20, rows(body));
        row(body, "卸货记录").findViewById(R.id.favorite_toggle).performClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("batch_watermark", 0).getBoolean("favorite_8", false));

        // Back leaves the catalog and rebuilds the list, which now holds only the starred
        // template.
        activity.findViewById(R.id.tool_page_back).performClick();
        assertEquals(1, rows(body));
        row(body, "卸货记录").findViewById(R.id.favorite_use).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(8, shadowOf(activity).getResultIntent().getIntExtra("watermark_template", -1));
    }
}
