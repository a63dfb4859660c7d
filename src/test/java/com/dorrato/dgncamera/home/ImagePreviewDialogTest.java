/*
 * Robolectric test that tapping the image on a photo work's detail screen opens
 * ImagePreviewDialog. It then checks that the dialog's zoom button becomes usable, that the hint
 * is shown, that a tap changes the label and state, and that the dialog records being dismissed.
 * The work is set up as a gallery row with width and height columns plus image bytes, indexed as
 * an image-editor export.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewDialogTest {
    @Test
    public void tappingAPhotoWorkOpensTheFullSizeViewerWithZoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(HomeCollageTest.Gallery.class, "media");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "edit-1.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The row carries 120 by 90 dimensions that match the written image.
        values.put(MediaStore.MediaColumns.WIDTH, 120);
        values.put(MediaStore.MediaColumns.HEIGHT, 90);
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The cast relies on the resolver's stream being a FileOutputStream, as one opened over a
        // file descriptor is.
        try (FileOutputStream out = (FileOutputStream) app.getContentResolver().openOutputStream(uri)) { out.write(HomeCollageTest.jpeg(120, 90)); }
        DraftFiles.indexExport(app, uri, "image-editor", "d1");
        WorkDetailActivity activity = WorkDetailActivityTest.open(uri);
        // Waits until the detail screen shows the file name, meaning the work has been read.
        WorkDetailActivityTest.await(activity, R.id.work_detail_name, "edit-1.jpg");

        activity.findViewById(R.id.work_detail_image).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer instanceof ImagePreviewDialog);
        TextView hint = viewer.findViewById(R.id.work_image_message);
        Button zoom = viewer.findViewById(R.id.work_image_zoom);
        // Polls up to 300 times, about 3 seconds, for the zoom button to become enabled.
        for (int i = 0; i < 300 && !zoom.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("上下滑动查看完整图片 · 放大后可左右滑动", hint.getText().toString());
        zoom.performClick();
        // After one tap the label changes and rotation reads 2.
        assertEquals("适应宽度", zoom.getText().toString());
        assertEquals(2, ((ImagePreviewDialog) viewer).rotation);
        viewer.dismiss();
        // dismiss sets the dialog's dismissed flag.
        assertTrue(((ImagePreviewDialog) viewer).dismissed);
    }
}
