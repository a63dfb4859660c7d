/*
 * Robolectric test of ToolDraftsActivity over one home collage draft stored as
 * collage-drafts/<id>/state.json. The listing reads the draft's title and flags, and its restore
 * button starts HomeActivity with the draft id. Once the home_collage prefs name the draft as
 * current, it is marked in use and neither clean-all nor a single clean removes it.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ToolDraftsActivityTest {
    @Test
    public void listsAHomeCollageDraftRestoresItAndOnlyCleansItWhenNotInUse() throws Exception {
        // Only create() runs at first, so the draft can be written under the files dir before
        // start and resume load the list.
        ActivityController<ToolDraftsActivity> controller = Robolectric.buildActivity(ToolDraftsActivity.class).create();
        ToolDraftsActivity activity = controller.get();
        String id = UUID.randomUUID().toString();
        File dir = new File(activity.getFilesDir(), "collage-drafts/" + id);
        assertTrue(dir.mkdirs());
        // An empty photo list and a draft name; the name becomes the row title.
        Files.write(new File(dir, "state.json").toPath(), "{\"photos\":[],\"draft_name\":\"旅行\"}".getBytes(StandardCharsets.UTF_8));
        controller.start().resume();
        ToolTestPhotos.await(() -> !ToolDraftsActivity.isLoading(activity));

        assertEquals(1, ToolDraftsActivity.getRows(activity).size());
        DraftItem item = ToolDraftsActivity.getRows(activity).get(0);
        assertEquals("旅行", item.title);
        assertTrue(item.restorable && item.measured && !item.inUse);

        ((ListView) activity.findViewById(R.id.drafts_list)).getAdapter().getView(0, null, null).findViewById(R.id.draft_restore).performClick();
        ToolTestPhotos.await(() -> !ToolDraftsActivity.isBusy(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The draft id travels as the restore_collage extra.
        assertEquals(id, next.getStringExtra("restore_collage"));

        // The current home collage is protected.
        activity.getSharedPreferences("home_collage", 0).edit().putString("current", id).commit();
        // Refresh is called directly, with a null view, to reload after the preference change.
        ToolDraftsActivity.onRefreshClick(activity, null);
        ToolTestPhotos.await(() -> !ToolDraftsActivity.isLoading(activity));
        assertTrue(ToolDraftsActivity.getRows(activity).get(0).inUse);
        // Clean-all is disabled while the only draft is in use.
        assertFalse(activity.findViewById(R.id.drafts_clean_all).isEnabled());
        ToolDraftsActivity.clean(activity, ToolDraftsActivity.getRows(activity).get(0));
        ToolTestPhotos.await(() -> !ToolDraftsActivity.isBusy(activity) && !ToolDraftsActivity.isLoading(activity));
        // The status reports that there was no draft to clean; the next line checks that the files
        // are still there.
        assertTrue(((TextView) activity.findViewById(R.id.drafts_status)).getText().toString().startsWith("没有可清理的目标草稿"));
        assertTrue(dir.isDirectory());
    }
}
