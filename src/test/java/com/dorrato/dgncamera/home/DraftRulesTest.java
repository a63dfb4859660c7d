/*
 * Checks the shared draft helpers under Robolectric. DraftFiles rejects a bare parent reference, a
 * UUID behind "../" and a plain name, accepts a UUID, sums a draft folder's bytes and deletes it
 * whole. Export records take their folder and tag from the draft an item sits in, and are pruned
 * once that draft is gone. BitmapUtils presets refuse a duplicate name or a save against a stale
 * list, and DraftStore refuses a path-like id and reads back the JSON it wrote. Each test creates
 * its own files under the application's files folder with fresh random UUIDs.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.Uri;

import app.editor.draft.DraftStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of the shared draft helpers: safe draft folders, their size, presets and editor drafts. */
@RunWith(RobolectricTestRunner.class)
public class DraftRulesTest {
    @Test
    public void draftFoldersAreUuidChildrenCountedAndRemovedWhole() throws Exception {
        File root = RuntimeEnvironment.getApplication().getFilesDir();
        // Each bad id must throw IOException, and fail(bad) names any id that got through. The
        // second one is a real UUID behind "../", so a valid-looking final name is not enough on
        // its own.
        for (String bad : new String[]{"..", "../" + UUID.randomUUID(), "notes"}) {
            try {
                DraftFiles.draftDir(root, bad);
                fail(bad);
            } catch (IOException expected) {
            }
        }
        String id = UUID.randomUUID().toString();
        File dir = DraftFiles.draftDir(root, id);
        assertTrue(new File(dir, "a").mkdirs());
        // Three bytes in a nested file and two at the top level: diskUsage has to descend into
        // subfolders to reach 3 + 2 = 5.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a/b"))) { out.write(new byte[3]); }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "c"))) { out.write(new byte[2]); }
        assertEquals(5, DraftFiles.diskUsage(dir));
        // removeDir gets the root and the id, just as draftDir did, and the folder must be gone
        // afterwards together with its nested contents.
        DraftFiles.removeDir(root, id);
        assertFalse(dir.exists());
    }

    @Test
    public void exportsAreFiledUnderTheirDraftAndPrunedWithIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The item sits two levels down, at batch-watermark/<task uuid>/<item uuid>. Its record
        // must take the top folder's name as folder and the task's name as tag, not the item's own
        // name.
        File task = new File(new File(app.getFilesDir(), "batch-watermark"), UUID.randomUUID().toString());
        File item = new File(task, UUID.randomUUID().toString());
        assertTrue(item.mkdirs());
        // The record map is keyed by this URI's string form.
        Uri uri = Uri.parse("content://media/external/images/media/7");
        DraftFiles.recordExport(app, item, uri);
        JSONObject record = DraftFiles.loadRecords(app).get(uri.toString());
        assertEquals("batch-watermark", record.getString("folder"));
        assertEquals(task.getName(), record.getString("tag"));
        // Deleting the task folder leaves its record stored. pruneRecords then removes it from the
        // very map passed in, which is the map asserted empty.
        DraftFiles.removeDir(task.getParentFile(), task.getName());
        LinkedHashMap<String, JSONObject> records = DraftFiles.loadRecords(app);
        DraftFiles.pruneRecords(app, records);
        assertTrue(records.isEmpty());
    }

    @Test
    public void presetsKeepUniqueNamesAndRefuseAStaleList() throws Exception {
        SettingsActivity page = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The name is saved with its surrounding spaces trimmed, as the next assertion shows. "[]"
        // is the list the caller last saw, and -1 is passed as the index.
        BitmapUtils.savePreset(page, "[]", -1, " 巡检 ", new WatermarkConfig());
        // raw is the stored list as it is now, passed below as an up-to-date list so that only the
        // name can be at fault.
        String raw = BitmapUtils.loadPresets(page).json;
        assertEquals("巡检", BitmapUtils.loadPresets(page).array.getJSONObject(0).getString("name"));
        try {
            // Even against the current list, a name already in use throws
            // IllegalArgumentException.
            BitmapUtils.savePreset(page, raw, -1, "巡检", new WatermarkConfig());
            fail("duplicate name");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // With one preset stored, passing "[]" counts as a stale list and throws
            // IllegalStateException even for a new name. Neither refused save changes the count of
            // 1.
            BitmapUtils.savePreset(page, "[]", -1, "新的", new WatermarkConfig());
            fail("stale list");
        } catch (IllegalStateException expected) {
        }
        assertEquals(1, BitmapUtils.loadPresets(page).array.length());
    }

    @Test
    public void editorDraftsNeedAUuidAndKeepTheirJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The constructor itself refuses a path-like id with IOException.
            new DraftStore(app, "../image");
            fail("bad id");
        } catch (IOException expected) {
        }
        DraftStore store = new DraftStore(app, UUID.randomUUID().toString());
        // The folder held in second is created before the work file is written and then read back.
        assertTrue(((File) store.second).mkdirs());
        DraftStore.writeJson(store.workFile(), new JSONObject().put("version", 1));
        assertEquals(1, DraftStore.readJson(store.workFile()).getInt("version"));
    }
}
