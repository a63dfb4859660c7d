/*
 * Tests the work detail screen against a test media provider. A collage inserted into the gallery
 * and indexed as an export of draft d1 in collage-drafts loads with its name and collage title,
 * and it can be shared through a chooser. A uri that was never inserted or indexed shows a status
 * message and a retry button and hides the scroll view. Loading and sharing finish later on the
 * main looper, so the helpers poll while idling it.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Work detail: a work of the app's history loads with its details; anything else is refused. */
@RunWith(RobolectricTestRunner.class)
public class WorkDetailActivityTest {
    /**
     * Polls up to 1500 times, 10 ms apart (about 15 s), idling the main looper each time so posted
     * UI updates land; on timeout it returns quietly and the next assertion fails.
     */
    static void await(WorkDetailActivity activity, int id, String text) throws InterruptedException {
        for (int i = 0; i < 1500 && !((TextView) activity.findViewById(id)).getText().toString().contains(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The uri reaches the activity as a string extra named uri.
     */
    static WorkDetailActivity open(Uri uri) {
        ActivityController<WorkDetailActivity> controller = Robolectric.buildActivity(WorkDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WorkDetailActivity.class).putExtra("uri", uri.toString()));
        return controller.setup().get();
    }

    @Test
    public void savedWorkShowsItsDetailsAndSharesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers HomeCollageTest.Gallery under the media authority so MediaStore inserts and
        // streams go to the test provider.
        Robolectric.setupContentProvider(HomeCollageTest.Gallery.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "collage-1.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.WIDTH, 120);
        values.put(MediaStore.MediaColumns.HEIGHT, 90);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Writes real JPEG bytes sized 120 by 90, matching the WIDTH and HEIGHT columns above.
        try (FileOutputStream out = (FileOutputStream) app.getContentResolver().openOutputStream(uri)) { out.write(HomeCollageTest.jpeg(120, 90)); }
        // Ties the uri to draft d1 of collage-drafts as an exported work; the title expected below
        // is the collage one.
        DraftFiles.indexExport(app, uri, "collage-drafts", "d1");

        WorkDetailActivity activity = open(uri);
        await(activity, R.id.work_detail_name, "collage-1.jpg");
        assertEquals("collage-1.jpg", ((TextView) activity.findViewById(R.id.work_detail_name)).getText().toString());
        assertEquals("拼图作品详情", ((TextView) activity.findViewById(R.id.work_detail_title)).getText().toString());
        assertTrue(activity.findViewById(R.id.work_detail_share).isEnabled());
        activity.findViewById(R.id.work_detail_share).performClick();
        // Sharing starts its activity later, so the test peeks until something is started, on the
        // same 15 s budget.
        for (int i = 0; i < 1500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void workOutsideTheHistoryIsRefused() throws Exception {
        // Id 99 was never inserted or indexed, so the screen should refuse it.
        WorkDetailActivity activity = open(Uri.parse("content://media/external/images/media/99"));
        await(activity, R.id.work_detail_status, "本应用");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.work_detail_retry).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.work_detail_scroll).getVisibility());
    }
}
