/*
 * Robolectric tests driving HomeActivity through its home page. They cover the works tab's list,
 * notice, selection and filters over works indexed with DraftFiles.indexExport, the "my" menu's
 * links to other screens, and the dual mode composing two stored halves into one saved gallery
 * image. The static helpers are shared by all three tests: launch prepares preferences, builds the
 * activity and waits out its startup background load. awaitText polls a text view while running
 * the main looper, because results arrive from background threads.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Home tabs of this part: the works tab, the "my" menu and the dual camera mode. */
@RunWith(RobolectricTestRunner.class)
public class HomeWorksTest {
    /**
     * Runs every task queued on the paused main looper, so posted UI updates take effect before
     * the next assertion.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void awaitText(View root, int id, String text) throws InterruptedException {
        // Polls at most 1500 times with a 10 ms sleep, about 15 seconds; on timeout it returns
        // quietly and the caller's own assertion reports the failure.
        for (int i = 0; i < 1500 && !((TextView) root.findViewById(id)).getText().toString().contains(text); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static HomeActivity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the accepted flag is stored before setup builds the
        // activity.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("privacy_accepted", true).commit();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The collage draft loads in the background at start; until then captures count as busy.
        activity.collageModel.executor.submit(() -> {}).get();
        // Lets main-thread work posted by that startup load run before the test goes on.
        idle();
        return activity;
    }

    @Test
    public void worksTabListsTheAppsWorksAndSelects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the test gallery under the "media" authority so the insert and write below
        // have a provider behind them.
        Robolectric.setupContentProvider(HomeCollageTest.Gallery.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo-1.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) { out.write(HomeCollageTest.jpeg(40, 30)); }
        // Records the gallery photo as a work of the "image-editor" tool with draft id d1.
        DraftFiles.indexExport(app, uri, "image-editor", "d1");
        // A recorded work whose gallery row is gone is counted, not listed.
        DraftFiles.indexExport(app, Uri.parse("content://media/external/images/media/77"), "image-editor", "d2");

        HomeActivity activity = launch();
        View page = activity.homePage;
        // The second bottom-nav entry opens the works tab, which loads the library in the
        // background.
        page.findViewById(R.id.home_nav_2).performClick();
        // Waits for the notice; only the d2 entry, whose gallery row does not exist, should be
        // counted as deleted.
        awaitText(page, R.id.works_notice, "项作品已删除");
        assertEquals("1 项作品已删除或无法访问，可刷新重试", ((TextView) page.findViewById(R.id.works_notice)).getText().toString());
        // Only d1 has a readable gallery row, so exactly one item is visible.
        assertEquals(1, activity.workLibrary.visibleItems.size());

        ListView grid = page.findViewById(R.id.works_grid);
        // Builds the first grid row through the adapter so its cells can be clicked; child 0 holds
        // the single work.
        ViewGroup row = (ViewGroup) grid.getAdapter().getView(0, null, grid);
        // A long press enters selection mode with this work selected, which enables the use
        // action.
        row.getChildAt(0).performLongClick();
        assertTrue(page.findViewById(R.id.works_use).isEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.works_selection).getVisibility());
        page.findViewById(R.id.works_clear_selection).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.works_selection).getVisibility());
        // The photos filter keeps it, the GIF filter is empty.
        page.findViewById(R.id.works_gifs).performClick();
        // With the GIF filter on nothing is visible, since the only work is a JPEG photo.
        assertEquals(0, activity.workLibrary.visibleItems.size());
    }

    @Test
    public void myMenuOpensItsPages() throws Exception {
        HomeActivity activity = launch();
        View page = activity.homePage;
        assertEquals("应用版本  1.0.0（本地）", ((TextView) page.findViewById(R.id.my_version)).getText().toString());
        // items and pages are parallel arrays: a click on items[i] must start pages[i]; the
        // version row is also the entry to SettingsActivity.
        int[] items = {R.id.my_version, R.id.my_help, R.id.my_save, R.id.my_drafts, R.id.my_logos, R.id.my_custom};
        Class<?>[] pages = {SettingsActivity.class, HelpActivity.class, ToolSaveSettingsActivity.class,
                ToolDraftsActivity.class, WatermarkAssetsActivity.class, WatermarkPresetsActivity.class};
        for (int i = 0; i < items.length; i++) {
            page.findViewById(items[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each check sees only the
            // one started by this round's click.
            assertEquals(pages[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Native graphics gives real bitmap pixels, which the decode and getPixel checks at the end
     * need.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    public void dualShotsCombineAndShowTheResult() throws Exception {
        // Grants the camera permission to the application before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity activity = launch();
        View page = activity.homePage;
        // Both halves were shot earlier (a step-by-step pair).
        File dir = activity.dualUi.dualModel.dualDir;
        dir.mkdirs();
        // Two distinct solid colors, one per side, so the halves can be told apart in the
        // composite.
        int[] colors = {0xFFCC3333, 0xFF33CC66};
        String[] sides = {"rear.jpg", "front.jpg"};
        for (int i = 0; i < 2; i++)
            try (FileOutputStream out = new FileOutputStream(new File(dir, sides[i]))) { out.write(HomeCollageTest.jpeg(160, 120, colors[i])); }
        // Switches the home page to the dual mode.
        page.findViewById(R.id.home_mode_2).performClick();
        // Without a watermark the two halves are composed as they are.
        activity.watermark.enabled = false;
        page.findViewById(R.id.home_dual_stack).performClick();
        // Stacked places one half above the other, the layout the pixel checks at the end expect.
        assertTrue(activity.dualUi.dualModel.stacked);
        // Both halves are kept: a tap on the status line composes them.
        page.findViewById(R.id.home_photo_status).performClick();
        Dialog result = null;
        // Composing runs off the main thread, so this polls up to 1500 times for the newest dialog
        // to be the result dialog, recognised by its save button.
        for (int i = 0; i < 1500; i++) {
            result = ShadowDialog.getLatestDialog();
            if (result != null && result.findViewById(R.id.home_dual_save) != null) break;
            Thread.sleep(10);
            idle();
        }
        assertTrue(result.isShowing());

        // Saved to the gallery: the composite, rear half above the front one.
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery);
        result.findViewById(R.id.home_dual_save).performClick();
        // Waits for the status line to report that the composite was saved to the gallery.
        awaitText(page, R.id.home_photo_status, "双摄合成已保存到相册");
        Bitmap saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        int w = saved.getWidth(), h = saved.getHeight();
        // (w/2, h/4) is the centre of the top half and (w/2, 3h/4) of the bottom half; near is
        // used because JPEG compression shifts colors slightly.
        assertTrue(HomeActivityTest.near(saved.getPixel(w / 2, h / 4), colors[0]));
        assertTrue(HomeActivityTest.near(saved.getPixel(w / 2, h * 3 / 4), colors[1]));
    }
}
