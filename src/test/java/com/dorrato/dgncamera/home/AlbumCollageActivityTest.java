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
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> uris = new ArrayList<>();
        uris.add(G5TestPhotos.photo(app, "a1.jpg", 120, 90));
        uris.add(G5TestPhotos.photo(app, "a2.jpg", 90, 120));
        AlbumCollageActivity activity = Robolectric.buildActivity(AlbumCollageActivity.class,
                new Intent(app, AlbumCollageActivity.class).putStringArrayListExtra("uris", uris)).setup().get();
        AlbumCollageModel model = new ViewModelProvider(activity).get(AlbumCollageModel.class);
        G5TestPhotos.await(() -> activity.edit != null && !activity.busy && model.previews.getValue() != null);
        assertEquals(2, activity.edit.items.size());
        assertNotNull(model.previews.getValue().previewBitmap);

        // A change is applied through the model and comes back dirty; a draft-menu save keeps the page open.
        activity.change(config -> config.columns = 1);
        G5TestPhotos.await(() -> !activity.busy && activity.edit.columns == 1);
        assertTrue(model.events.getValue().dirty);
        model.perform(() -> model.saveDraft(false), "草稿已保存");
        G5TestPhotos.await(() -> !activity.busy && !model.events.getValue().dirty);
        assertNull(model.closed.getValue());
        assertTrue(new File(WorkDraft.collageDir(app), activity.draft + "/checkpoint.json").isFile());

        activity.exportReady();
        G5TestPhotos.await(() -> !activity.busy && "拼图已另存，原照片保留".equals(model.events.getValue().message));
        File[] outputs = new File(WorkDraft.collageDir(app), activity.draft).listFiles((dir, name) -> name.startsWith("output-"));
        assertEquals(1, outputs.length);
    }
}
