/*
 * Runs the collage page on two photos, one 120×90 and one 90×120, through snapshot, preview, a
 * one-column change, a draft save and an export. Each step waits with ToolTestPhotos.await until
 * the model is no longer busy and its LiveData shows the expected state, as the work finishes
 * after the calls return.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlbumCollageActivityTest {
    @Test
    public void collagesThePhotosSavesTheDraftAndExportsToTheGallery() throws Exception {
        ToolTestPhotos.freshViewModels();
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> uris = new ArrayList<>();
        uris.add(ToolTestPhotos.photo(app, "a1.jpg", 120, 90));
        uris.add(ToolTestPhotos.photo(app, "a2.jpg", 90, 120));
        AlbumCollageActivity activity = Robolectric.buildActivity(AlbumCollageActivity.class,
                new Intent(app, AlbumCollageActivity.class).putStringArrayListExtra("uris", uris)).setup().get();
        AlbumCollageModel model = new ViewModelProvider(activity).get(AlbumCollageModel.class);
        // Waits for both the first snapshot and the preview, so the item-count and bitmap asserts
        // never read a half-loaded state.
        ToolTestPhotos.await(() -> model.events.getValue() != null && model.events.getValue().snapshot != null && !model.busy && model.previews.getValue() != null);
        assertEquals(2, model.events.getValue().snapshot.items.size());
        assertNotNull(model.previews.getValue().previewBitmap);

        // A draft-menu save does not close the page.
        AlbumCollageActivity.refreshAlbumForRotation(activity, 1);
        // refreshAlbumForRotation with 1 ends in a one-column snapshot marked dirty.
        ToolTestPhotos.await(() -> !model.busy && model.events.getValue().snapshot.columns == 1);
        assertTrue(model.events.getValue().dirty);
        model.perform(() -> model.saveDraft(false), "草稿已保存");
        // The save is complete once dirty clears; closed must still be null.
        ToolTestPhotos.await(() -> !model.busy && !model.events.getValue().dirty);
        assertNull(model.closed.getValue());
        String draft = model.events.getValue().draft;
        // The draft name from the event locates its folder under collageDir, where checkpoint.json
        // must exist.
        assertTrue(new File(WorkDraft.collageDir(model.getApplication()), draft + "/checkpoint.json").isFile());

        AlbumCollageActivity.onExportReady(activity);
        ToolTestPhotos.await(() -> !model.busy && "拼图已另存，原照片保留".equals(model.events.getValue().message));
        // Export writes exactly one output- file into the same draft folder, next to the
        // checkpoint.
        File[] outputs = new File(WorkDraft.collageDir(model.getApplication()), draft).listFiles((dir, name) -> name.startsWith("output-"));
        assertEquals(1, outputs.length);
    }
}
