/*
 * Robolectric tests for the watermark asset screen. The first imports a logo through the system
 * document picker, checks where its copy is stored, and returns its id to the caller. The second
 * deletes two assets and expects the one named in saved signature settings to survive while the
 * other's folder is removed. Each test opens the activity through open(), which waits until the
 * activity is no longer busy, then polls the rows list until background work settles. Files are
 * checked under the view model's Application rather than RuntimeEnvironment's, as the model helper
 * notes.
 */
package com.dorrato.dgncamera.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import androidx.lifecycle.ViewModelProvider;

import com.dorrato.dgncamera.R;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WatermarkAssetsActivityTest {
    /**
     * Builds the activity with the given intent and takes it through create, start and resume,
     * then waits until isBusy turns false, so the first load of rows has finished before a test
     * reads them.
     */
    private WatermarkAssetsActivity open(Intent intent) throws Exception {
        WatermarkAssetsActivity activity = Robolectric.buildActivity(WatermarkAssetsActivity.class, intent).setup().get();
        ToolTestPhotos.await(() -> !WatermarkAssetsActivity.isBusy(activity));
        return activity;
    }

    /** AndroidViewModelFactory keeps the first Application of the JVM: files go under its folder. */
    private static Application model(WatermarkAssetsActivity activity) {
        return new ViewModelProvider(activity).get(WatermarkAssetsModel.class).getApplication();
    }

    @Test
    public void importedLogoIsStoredListedAndPicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String photo = ToolTestPhotos.photo(app, "logo.jpg", 40, 40);
        // Opened with the pick extra and asset kind 0; later the test expects the use button to
        // end the activity with RESULT_OK and expects the new asset's kind to be 0.
        WatermarkAssetsActivity activity = open(new Intent(app, WatermarkAssetsActivity.class)
                .putExtra("pick", true).putExtra("watermark_asset_kind", 0));

        activity.findViewById(R.id.assets_import_logo).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Clicking import starts the document picker for a result; the test plays the picker by
        // answering that same intent with the photo's uri.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(photo)));
        // The import lands asynchronously, so the test polls the row count instead of reading it
        // at once.
        ToolTestPhotos.await(() -> WatermarkAssetsActivity.getRows(activity).size() == 1);

        WatermarkAsset asset = WatermarkAssetsActivity.getRows(activity).get(0);
        assertEquals(0, asset.kind);
        assertTrue(asset.available);
        // The copy lives at batch-watermark/assets/<id>/source under the model's files folder; for
        // example, id abc gives …/assets/abc/source.
        assertEquals(new File(model(activity).getFilesDir(), "batch-watermark/assets/" + asset.id + "/source"), asset.file);
        ListView list = activity.findViewById(R.id.assets_list);
        // ListView rows exist only after layout, and populateItems makes the shadow build them so
        // getChildAt(0) is not null.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.asset_use).performClick();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(asset.id, shadow.getResultIntent().getStringExtra("watermark_asset_id"));
    }

    @Test
    public void assetInUseIsKeptAndUnusedOneDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri photo = Uri.parse(ToolTestPhotos.photo(app, "sign.jpg", 40, 40));
        WatermarkAssetsActivity activity = open(new Intent(app, WatermarkAssetsActivity.class));
        // Imports go straight through WatermarkImageUtils: one asset of kind 1 and one of kind 0
        // from the same photo, and the two rows awaited below show they get separate ids.
        String used = WatermarkImageUtils.importAssetFromUri(model(activity), photo, 1);
        String unused = WatermarkImageUtils.importAssetFromUri(model(activity), photo, 0);
        // Pointing signature_asset at the kind 1 asset marks it as in use; commit writes
        // synchronously, before refresh reloads the rows.
        model(activity).getSharedPreferences("home_watermark", 0).edit().putString("signature_asset", used).commit();
        activity.findViewById(R.id.assets_refresh).performClick();
        ToolTestPhotos.await(() -> WatermarkAssetsActivity.getRows(activity).size() == 2);

        // Deletion is tried on both ids; the rows are copied before iterating because
        // confirmDelete can change them, and each delete is awaited before the next.
        for (String id : new String[]{used, unused}) {
            for (WatermarkAsset asset : new ArrayList<>(WatermarkAssetsActivity.getRows(activity)))
                if (asset.id.equals(id)) WatermarkAssetsActivity.confirmDelete(activity, asset);
            ToolTestPhotos.await(() -> !WatermarkAssetsActivity.isBusy(activity));
        }
        assertEquals(1, WatermarkAssetsActivity.getRows(activity).size());
        assertEquals(used, WatermarkAssetsActivity.getRows(activity).get(0).id);
        // The unused asset's whole id folder is gone, not only its source file.
        assertFalse(new File(model(activity).getFilesDir(), "batch-watermark/assets/" + unused).exists());
    }
}
