package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Home tabs of this part: the works tab, the "my" menu and the dual camera mode. */
@RunWith(RobolectricTestRunner.class)
public class HomeWorksTest {
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void awaitText(View root, int id, String text) throws InterruptedException {
        for (int i = 0; i < 1500 && !((TextView) root.findViewById(id)).getText().toString().contains(text); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static HomeActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("privacy_accepted", true).commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The collage draft loads in the background at start; until then captures count as busy.
        activity.collageModel.executor.submit(() -> {}).get();
        idle();
        return activity;
    }

    @Test
    public void worksTabListsTheAppsWorksAndSelects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(HomeCollageTest.Gallery.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo-1.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) { out.write(HomeCollageTest.jpeg(40, 30)); }
        DraftFiles.indexExport(app, uri, "image-editor", "d1");
        // A recorded work whose gallery row is gone is counted, not listed.
        DraftFiles.indexExport(app, Uri.parse("content://media/external/images/media/77"), "image-editor", "d2");

        HomeActivity activity = launch();
        View page = activity.homePage;
        page.findViewById(R.id.home_nav_2).performClick();
        awaitText(page, R.id.works_notice, "项作品已删除");
        assertEquals("1 项作品已删除或无法访问，可刷新重试", ((TextView) page.findViewById(R.id.works_notice)).getText().toString());
        assertEquals(1, activity.workLibrary.visibleItems.size());

        ListView grid = page.findViewById(R.id.works_grid);
        ViewGroup row = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        row.getChildAt(0).performLongClick();
        assertTrue(page.findViewById(R.id.works_use).isEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.works_selection).getVisibility());
        page.findViewById(R.id.works_clear_selection).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.works_selection).getVisibility());
        // The photos filter keeps it, the GIF filter is empty.
        page.findViewById(R.id.works_gifs).performClick();
        assertEquals(0, activity.workLibrary.visibleItems.size());
    }

    @Test
    public void myMenuOpensItsPages() throws Exception {
        HomeActivity activity = launch();
        View page = activity.homePage;
        assertEquals("应用版本  1.0.0（本地）", ((TextView) page.findViewById(R.id.my_version)).getText().toString());
        int[] items = {R.id.my_version, R.id.my_help, R.id.my_save, R.id.my_drafts, R.id.my_logos, R.id.my_custom};
        Class<?>[] pages = {SettingsActivity.class, HelpActivity.class, ToolSaveSettingsActivity.class,
                ToolDraftsActivity.class, WatermarkAssetsActivity.class, WatermarkPresetsActivity.class};
        for (int i = 0; i < items.length; i++) {
            page.findViewById(items[i]).performClick();
            assertEquals(pages[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void dualShotsCombineAndShowTheResult() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity activity = launch();
        View page = activity.homePage;
        // Both halves were shot earlier (a step-by-step pair).
        File dir = activity.dualUi.dualModel.dualDir;
        dir.mkdirs();
        for (String side : new String[]{"rear.jpg", "front.jpg"})
            try (FileOutputStream out = new FileOutputStream(new File(dir, side))) { out.write(HomeCollageTest.jpeg(160, 120)); }
        page.findViewById(R.id.home_mode_2).performClick();
        // Without a watermark the two halves are composed as they are.
        activity.watermark.enabled = false;
        page.findViewById(R.id.home_dual_stack).performClick();
        assertTrue(activity.dualUi.dualModel.stacked);
        // Both halves are kept: a tap on the status line composes them.
        page.findViewById(R.id.home_photo_status).performClick();
        Dialog result = null;
        for (int i = 0; i < 1500; i++) {
            result = ShadowDialog.getLatestDialog();
            if (result != null && result.findViewById(R.id.home_dual_save) != null) break;
            Thread.sleep(10);
            idle();
        }
        // combined-next.jpg is written; the host's Os.rename (to combined.jpg) does nothing here.
        assertTrue(new File(dir, "combined-next.jpg").length() > 0);
        assertTrue(result.isShowing());
    }
}
