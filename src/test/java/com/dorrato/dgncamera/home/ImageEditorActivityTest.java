/*
 * Robolectric test walking ImageEditorActivity through one edit cycle. It loads a 64 by 48 photo,
 * applies a filter from the panel, checks the draft history written by the model's worker, undoes
 * it, and exports through the save dialog. readFilter reads the current history entry back from
 * the draft's work.json, so the stored draft is checked, not only the live state.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.lifecycle.ViewModelProvider;

import app.editor.draft.DraftStore;

import com.dorrato.dgncamera.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageEditorActivityTest {
    @Test
    public void aFilterIsKeptInTheDraftUndoneAndExportedAsANewPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String uri = ToolTestPhotos.photo(app, "edit.jpg", 64, 48);
        ImageEditorActivity activity = Robolectric.buildActivity(ImageEditorActivity.class,
                new Intent(app, ImageEditorActivity.class).putExtra("uri", uri)).setup().get();
        ImageEditorModel model = new ViewModelProvider(activity).get(ImageEditorModel.class);
        // Waits until the image is loaded and any draft restore has finished, so the filter tap
        // acts on a ready editor.
        ToolTestPhotos.await(() -> model.state.getValue() != null && model.state.getValue().hasImage && !model.state.getValue().restoring);
        assertEquals(64, model.state.getValue().width);

        // The fifth filter cell (black and white) commits one history entry.
        ViewGroup panel = activity.findViewById(R.id.editor_panel);
        ((ViewGroup) ((HorizontalScrollView) panel.getChildAt(1)).getChildAt(0)).getChildAt(4).performClick();
        ToolTestPhotos.await(() -> model.state.getValue().undoable);
        // source.second is the draft directory holding work.json and the copied source.
        File dir = (File) model.source.second;
        // The single worker writes the history in order; an empty task marks its end.
        model.worker.submit(() -> { }).get();
        // The history goes to work.json; the private photo copy stays a photo.
        assertEquals(4, readFilter(dir));
        // Reads only the bounds of the copy, enough to see that it still decodes as a 64-wide
        // image.
        assertEquals(64, BitmapUtils.readImageBounds(new File(dir, "source")).outWidth);
        assertTrue(model.state.getValue().modified);

        activity.findViewById(R.id.editor_undo).performClick();
        ToolTestPhotos.await(() -> !model.state.getValue().undoable);
        // After undo the current state's filter reads 0 again and nothing is left to undo.
        assertEquals(0, model.state.getValue().state.filter);

        // Save opens the format dialog; its first button exports a new gallery image.
        activity.findViewById(R.id.editor_save).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.editor_dialog_actions)).getChildAt(0).performClick();
        ToolTestPhotos.await(() -> model.state.getValue().exported != null);
        // The export is a row in the "media" test gallery, not a write over the file source.
        assertEquals("media", model.state.getValue().exported.uri.getAuthority());
        assertEquals("export_saved", model.state.getValue().event);
    }

    /**
     * Reads history.states[history.index].filter from work.json; optInt gives 0 when the key is
     * absent, and any read or parse error yields -1, so the assertion fails with a value instead
     * of an exception.
     */
    private static int readFilter(File dir) {
        try {
            org.json.JSONObject history = DraftStore.readJson(new File(dir, "work.json")).getJSONObject("history");
            return history.getJSONArray("states").getJSONObject(history.getInt("index")).optInt("filter");
        } catch (Exception e) {
            return -1;
        }
    }
}
