/*
 * Test helpers shared by the tool tests. photo writes a solid-color image into the cache dir,
 * registers the Gallery provider and returns a file uri. Gallery answers the "media" authority,
 * numbering inserted rows and keeping each row's bytes in a cache file. freshViewModels resets the
 * ViewModel factory, and await pumps the main looper until a condition holds.
 */
package com.dorrato.dgncamera.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Photos as file uris, and a gallery (authority "media") keeping inserted rows as cache files. */
final class ToolTestPhotos {
    public static class Gallery extends ContentProvider {
        /**
         * Row ids counting up from 1 across inserts on this provider instance.
         */
        private final AtomicInteger ids = new AtomicInteger();
        @Override public boolean onCreate() { return true; }
        /**
         * Maps a row uri to cache/photo-gallery-<last segment>; for example, .../media/1 becomes
         * photo-gallery-1.
         */
        private File file(Uri uri) { return new File(getContext().getCacheDir(), "photo-gallery-" + uri.getLastPathSegment()); }
        /**
         * Ignores the values and stores nothing; a row has content only once its file is written
         * through openFile.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ids.incrementAndGet()); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns "w" into write, create and truncate, so a first write creates the
            // file; reading a row that was never written throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Updates report one changed row without storing anything.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return file(uri).delete() ? 1 : 0; }
        /**
         * Returns no cursor, so queries find nothing.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    static String photo(Application app, String name, int width, int height) throws Exception {
        // Registered on every call so the outputs of the tool under test have a gallery to write
        // to.
        Robolectric.setupContentProvider(Gallery.class, "media");
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(HomeCollageTest.jpeg(width, height, 0xFF3366CC)); }
        // The photo is handed over as a file uri, not as a gallery row.
        return Uri.fromFile(file).toString();
    }

    /** AndroidViewModelFactory keeps the first Application of the JVM; drop it so ViewModels get this test's. */
    static void freshViewModels() throws Exception {
        java.lang.reflect.Field instance = androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so the receiver is null; clearing it makes the next default factory
        // be built for the current Application.
        instance.set(null, null);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper clock by 10 ms, running delayed tasks such as
        // debounced ones, then sleeps 10 ms for worker threads; after at most 3000 rounds, about
        // 30 seconds, it returns without failing.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Drains tasks posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
