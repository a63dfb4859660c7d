/*
 * Tests HomeCollageModel by running its task objects directly on the test thread, each picked by a
 * kind number, instead of through the UI. Gallery plays the media provider: it keeps rows in a
 * static map and stores their bytes as cache files named after the row id. model() builds a model
 * and waits for one empty job on its executor, so work the constructor queued, such as reloading
 * the current draft, is done first. shoot fills pendingBytes and selectedIndex and runs kind 3,
 * which files the shot into the draft.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home collage: shots into the draft, preview / settings / export, draft library. */
@RunWith(RobolectricTestRunner.class)
public class HomeCollageTest {
    /** The gallery: rows as ContentValues, their bytes as files in the cache folder. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so that the test and the provider see the same rows. onCreate clears it for each
         * new provider.
         */
        static final HashMap<Long, ContentValues> rows = new HashMap<>();
        @Override public boolean onCreate() { rows.clear(); return true; }
        File file(Uri uri) { return new File(getContext().getCacheDir(), "gallery-" + uri.getLastPathSegment()); }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // The id is the row count plus one, so the first insert returns <uri>/1, whose bytes
            // live in gallery-1 in the cache folder.
            long id = rows.size() + 1; rows.put(id, new ContentValues(values)); return ContentUris.withAppendedId(uri, id);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Reads and writes go straight to the row's cache file, in whatever mode the caller
            // asked for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Reports one row changed but stores nothing.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            if (row != null) {
                Object[] values = new Object[projection.length];
                // SIZE is read from the file's current length, so it counts bytes written after
                // the insert. Other columns come from the stored values, and an unknown id yields
                // an empty cursor.
                for (int i = 0; i < projection.length; i++) values[i] = MediaStore.MediaColumns.SIZE.equals(projection[i]) ? file(uri).length() : row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /**
     * Colour 0 is fully transparent, and JPEG keeps no alpha, so the frame decodes as black.
     */
    static byte[] jpeg(int width, int height) { return jpeg(width, height, 0); }

    /** A JPEG of one colour, as a camera would deliver it. */
    static byte[] jpeg(int width, int height, int color) {
        // Quality 90 is used for every test frame.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static HomeCollageModel model() throws Exception {
        HomeCollageModel model = new HomeCollageModel(RuntimeEnvironment.getApplication());
        // The executor runs one job after another, so once this empty job has finished, everything
        // queued before it has run.
        model.executor.submit(() -> {}).get();
        return model;
    }

    static void shoot(HomeCollageModel model, int replace) {
        model.pendingBytes = jpeg(120, 90);
        model.selectedIndex = replace;
        // selectedIndex -1 adds a new photo, while an index replaces the photo at that position.
        new CollageModelTask(model, 3).run();
    }

    @Test
    public void shotsGoIntoTheDraftAndReplaceKeepsTheCount() throws Exception {
        HomeCollageModel model = model();
        assertFalse(model.busy);
        shoot(model, -1);
        shoot(model, -1);
        assertEquals(2, model.photos.size());
        // The shot's bytes are consumed once they are filed.
        assertNull(model.pendingBytes);
        File replaced = model.photos.get(0).file;
        shoot(model, 0);
        assertEquals(2, model.photos.size());
        // Replacing deletes the old photo's file, keeps the count and resets selectedIndex to -1.
        assertFalse(replaced.exists());
        assertEquals(-1, model.selectedIndex);
        // The draft on disk lists the same photos.
        HomeCollageModel reloaded = new HomeCollageModel(RuntimeEnvironment.getApplication());
        // Waits for the new model's own startup load before comparing.
        reloaded.executor.submit(() -> {}).get();
        assertEquals(model.draftDir, reloaded.draftDir);
        assertEquals(2, reloaded.photos.size());
    }

    @Test
    public void previewSettingsAndExportToTheGallery() throws Exception {
        // Gallery is registered under the media authority, so gallery inserts reach it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        HomeCollageModel model = model();
        shoot(model, -1);
        // Kind 3 of HomeCollageTask renders the preview and posts it to draftsLive, 900 wide here.
        new HomeCollageTask(model, 3).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(900, model.draftsLive.getValue().getWidth());

        // The stored values 4, 16, 32 and 2 differ from the numbers passed in, so the task limits
        // its inputs instead of copying them.
        new CollageSettingsTask(model, 9, 40, 99, 7, true, false, true, "验收").run();
        assertEquals(4, model.columns);
        assertEquals(16, model.target);
        assertEquals(32, model.gap);
        assertEquals(2, model.background);

        // These settings are persisted through DraftFiles, where the next two lines read them
        // back.
        model.setExportSettings(true, 1200, 80);
        assertTrue(DraftFiles.readOutputPng(app));
        assertEquals(80, DraftFiles.collageQuality(app));
        // Kind 6 exports with the model's exportSettings and posts the result to exportLive.
        new BackgroundTaskRunner(model, model.exportSettings, 6).run();
        shadowOf(Looper.getMainLooper()).idle();
        HomeEntry entry = model.exportLive.getValue();
        assertTrue(entry.visible);
        assertEquals("PNG", entry.target.format);
        assertEquals(1200, entry.target.requestedWidth);
        // The pending export URI is cleared once the export has succeeded.
        assertNull(model.prefs().getString("pending_export_uri", null));
        // The export is one of the app's works now.
        WorkHistory works = DraftFiles.loadEntries(app);
        // The export is listed as exactly one entry.
        assertEquals(1, works.states.size());
        assertEquals(2, works.states.get(0).mediaType());
    }

    @Test
    public void albumPhotoJoinsTheCollage() throws Exception {
        HomeCollageModel model = model();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) { out.write(jpeg(300, 200)); }
        // A file URI from outside the draft, with -1 to add it and kind 2.
        new ImportTask(model, Uri.fromFile(photo), -1, 2).run();
        assertEquals(1, model.photos.size());
        // The photo is copied into the draft folder rather than used where it lies.
        assertEquals(model.draftDir, model.photos.get(0).file.getParentFile());
    }

    @Test
    public void draftLibraryListsDraftsAndRestoresOne() throws Exception {
        HomeCollageModel model = model();
        File first = model.draftDir;
        shoot(model, -1);
        // Kind 2 leaves the model with no photos, while the first draft stays on disk, so the
        // library then lists two drafts.
        new HomeCollageTask(model, 2).run();
        assertEquals(0, model.photos.size());
        // The library dialog queues kind 4: it lists the drafts.
        new CollageModelTask(model, 4).run();
        shadowOf(Looper.getMainLooper()).idle();
        List<DraftSnapshot> drafts = model.draftList.getValue();
        assertEquals(2, drafts.size());
        // Exactly one of the two drafts is marked shared.
        assertEquals(1, drafts.stream().filter(d -> d.shared).count());
        // Kind 9 with the first draft's folder makes it current again and reloads its single
        // photo.
        new BackgroundTaskRunner(model, first, 9).run();
        assertEquals(first.getName(), model.prefs().getString("current", null));
        assertEquals(1, model.photos.size());
    }
}
