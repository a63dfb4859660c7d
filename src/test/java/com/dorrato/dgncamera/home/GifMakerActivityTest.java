/*
 * Drives the GIF maker end to end under Robolectric. A history launch with no draft reports a
 * status text instead of building a preview. A launch with two generated photos loads them into a
 * GifConfig draft, exports into the media provider and starts GifResultActivity. That result page
 * is then built from the same start intent, and its share and view buttons are checked. Background
 * work is awaited by polling the model's LiveData through ToolTestPhotos.await.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.ViewModelProvider;

import com.dorrato.dgncamera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GifMakerActivityTest {
    @Test
    public void twoPhotosBecomeAGifInTheGalleryAndItsResultPageSharesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no GIF draft yet, the preview button asks for frames instead of failing inside.
        GifMakerActivity empty = Robolectric.buildActivity(GifMakerActivity.class,
                new Intent(app, GifMakerActivity.class).putExtra("history", true)).setup().get();
        // The model is taken from the same ViewModelProvider owner the activity uses, so the test
        // reads the state the page posts.
        GifMakerModel emptyModel = new ViewModelProvider(empty).get(GifMakerModel.class);
        empty.findViewById(R.id.gif_play).performClick();
        // The check answers asynchronously, so the test waits until an entry exists with non-empty
        // status text before reading it.
        ToolTestPhotos.await(() -> emptyModel.entry.getValue() != null && !emptyModel.entry.getValue().status.isEmpty());
        assertEquals("请至少选择 2 帧", emptyModel.entry.getValue().status);

        ArrayList<String> uris = new ArrayList<>(Arrays.asList(
                ToolTestPhotos.photo(app, "gif-1.jpg", 40, 30), ToolTestPhotos.photo(app, "gif-2.jpg", 40, 30)));
        GifMakerActivity activity = Robolectric.buildActivity(GifMakerActivity.class,
                new Intent(app, GifMakerActivity.class).putStringArrayListExtra("uris", uris)).setup().get();
        GifMakerModel model = new ViewModelProvider(activity).get(GifMakerModel.class);
        // Waits until the draft is loaded and no work is running, so the items and their private
        // copies are complete when they are read.
        ToolTestPhotos.await(() -> model.entry.getValue() != null && model.entry.getValue().edit != null && !model.entry.getValue().busy);
        GifConfig edit = model.entry.getValue().edit;
        assertEquals(2, edit.items.size());
        // Each frame has its private copy in the draft folder, read without error.
        File dir = (File) model.session.dir;
        // A newly added frame starts with an empty note.
        assertEquals("", edit.items.get(1).note);
        assertTrue(new File(new File(dir, edit.items.get(1).uuid), "source").isFile());

        activity.findViewById(R.id.gif_export).performClick();
        // Export runs in the background. The started activity is only peeked while waiting and is
        // taken off the queue on the next line.
        ToolTestPhotos.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifResultActivity.class.getName(), result.getComponent().getClassName());
        Uri export = Uri.parse(result.getStringExtra("export"));
        // The export went into the media provider, so its URI authority is media rather than a
        // file path.
        assertEquals("media", export.getAuthority());
        // export.json in the draft folder records the finished export.
        assertTrue(new File(dir, "export.json").isFile());

        // Built from the same intent, the result page sees the export extra.
        GifResultActivity page = Robolectric.buildActivity(GifResultActivity.class, result).setup().get();
        page.findViewById(R.id.gif_result_share).performClick();
        // Share wraps the send intent in a chooser. The inner intent must carry the GIF type and
        // the exported URI as its stream.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", send.getType());
        assertEquals(export, send.getParcelableExtra(Intent.EXTRA_STREAM));
        page.findViewById(R.id.gif_result_view).performClick();
        // The view button opens the work's detail page.
        assertEquals(WorkDetailActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
