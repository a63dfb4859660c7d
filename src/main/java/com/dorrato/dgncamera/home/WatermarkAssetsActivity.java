/*
 * Lists imported watermark images, either logos or signatures, and lets the user import new ones
 * with the system document picker. The user can also delete an image, or use one: it is returned
 * to the caller in pick mode, or otherwise stored as the home watermark default. onResume, the
 * refresh button, imports and deletions all go through WatermarkAssetsModel.runTask, which runs
 * one task at a time in the background and publishes AssetState values. onStateUpdate mirrors the
 * state's busy flag and filters its assets by the optional kind extra into rows for the adapter.
 * importKind is kept in saved state so a picker result that arrives after the activity is
 * recreated still imports as the chosen kind.
 */
package com.dorrato.dgncamera.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import java.io.File;
import java.util.ArrayList;

import welvevan.AdStrategyParser;

public final class WatermarkAssetsActivity extends AdPageActivity {
    private WatermarkAssetsModel model;
    /**
     * Filtered copy of the latest state's assets; it is rebuilt in onStateUpdate and handed out
     * through getRows.
     */
    private final ArrayList<WatermarkAsset> rows = new ArrayList<WatermarkAsset>();
    private final WatermarkAssetAdapter adapter = new WatermarkAssetAdapter(this);
    /**
     * Registered during construction, because the Activity Result API requires registration before
     * the activity starts.
     */
    private final ActivityResultLauncher<String[]> picker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new AdPageResultListener(this, 1));
    /**
     * Kind for the next import: 0 for a logo, 1 for a signature, as set by importImage.
     */
    private int importKind;
    /**
     * Mirrors the busy flag of the last published state; while it is set, imports and "use" taps
     * are ignored.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_watermark_assets);
        // Restores the kind chosen before recreation, so the pending picker result goes to the
        // right category.
        if (state != null) importKind = state.getInt("kind");
        // Draws edge to edge; applyInsets then pads the root so that content clears the system
        // bars and cutouts.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View root = findViewById(R.id.assets_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, new WindowInsetsDispatcher(10));
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(false);
        // Kind extra: 0 limits the page to logos and hides the signature import, 1 does the
        // reverse, and the default -1 shows both.
        int kind = getIntent().getIntExtra("watermark_asset_kind", -1);
        if (kind == 0) findViewById(R.id.assets_import_signature).setVisibility(View.GONE);
        if (kind == 1) findViewById(R.id.assets_import_logo).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.assets_title)).setText(getIntent().getBooleanExtra("pick", false) ? "选择Logo或签名" : "Logo与签名");
        findViewById(R.id.assets_back).setOnClickListener(new WatermarkAssetsClickListener(this, 0));
        findViewById(R.id.assets_import_logo).setOnClickListener(new WatermarkAssetsClickListener(this, 1));
        findViewById(R.id.assets_import_signature).setOnClickListener(new WatermarkAssetsClickListener(this, 2));
        findViewById(R.id.assets_refresh).setOnClickListener(new WatermarkAssetsClickListener(this, 3));
        ((ListView) findViewById(R.id.assets_list)).setAdapter(adapter);
        // The ViewModel outlives configuration changes, so the asset list and any running task
        // survive rotation.
        model = new ViewModelProvider(this).get(WatermarkAssetsModel.class);
        model.state.observe(this, new AdPageObserver(this, 3));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the same task as the refresh button, with an empty message, each time the page
        // returns to the foreground.
        model.runTask(new WindowInsetsDispatcher(11), "");
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        state.putInt("kind", importKind);
        super.onSaveInstanceState(state);
    }

    private static WindowInsetsCompat applyInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onImportLogoClick(View view) {
        importImage(0);
    }

    private void onImportSignatureClick(View view) {
        importImage(1);
    }

    private void onRefreshClick(View view) {
        model.runTask(new WindowInsetsDispatcher(11), "");
    }

    private void importImage(int kind) {
        // Refuses to open the picker while a task is running, so only one import or delete is in
        // flight at a time.
        if (busy) return;
        importKind = kind;
        try {
            picker.launch(new String[]{"image/*"});
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可用的系统图片选择器", Toast.LENGTH_LONG).show();
        }
    }

    private void onPicked(Uri uri) {
        // The OpenDocument contract gives a null Uri when the user cancels, in which case nothing
        // is imported.
        if (uri != null) model.runTask(new ImportTask(model, uri, importKind, 3), "图片已导入，已保留本地副本");
    }

    private void onStateUpdate(AssetState state) {
        busy = state.busy;
        rows.clear();
        // A filter of -1 keeps every asset; for example, a filter of 1 keeps only the items whose
        // kind is 1.
        int filter = getIntent().getIntExtra("watermark_asset_kind", -1);
        for (Object o : state.assets) {
            WatermarkAsset item = (WatermarkAsset) o;
            if (filter < 0 || item.kind == filter) rows.add(item);
        }
        adapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.assets_status)).setText(state.message);
        findViewById(R.id.assets_status).setVisibility(state.message.isEmpty() ? View.GONE : View.VISIBLE);
        // The empty placeholder shows only when no rows remain and no task is running or has
        // failed, so a load in progress or a failure is never shown as an empty library.
        findViewById(R.id.assets_empty).setVisibility(rows.isEmpty() && !state.busy && !state.failed ? View.VISIBLE : View.GONE);
        for (int id : new int[]{R.id.assets_import_logo, R.id.assets_import_signature, R.id.assets_refresh}) findViewById(id).setEnabled(!busy);
    }

    private void onDeleteClick(WatermarkAsset item) {
        // Ids that the caller marks as in use cannot be deleted; the dialog is skipped for them.
        ArrayList<String> protectedIds = getIntent().getStringArrayListExtra("protected_ids");
        if (protectedIds != null && protectedIds.contains(item.id)) {
            Toast.makeText(this, "当前编辑内容正在使用此素材，请先移除引用", Toast.LENGTH_LONG).show();
            return;
        }
        // The first button runs the confirmed delete for this item; the cancel button has no
        // action.
        WatermarkImageUtils.showEditorDialog(this, "删除素材？", "仅删除本应用导入的素材副本，不删除相册源图或已导出作品。被模板或任务引用时会保留并提示。", null, new String[]{"删除", "取消"}, new Runnable[]{new ActivityActionRunnable(3, this, item), null});
    }

    private void onDeleteConfirmed(WatermarkAsset item) {
        model.runTask(new BackgroundTaskRunner(model, item.id, 10), "素材已删除；原照片和作品保留");
    }

    private void onUseClick(WatermarkAsset item) {
        if (busy) return;
        File file = item.file;
        String id = item.id;
        int kind = item.kind;
        // The copy on disk may have been removed since the list was loaded, so the file is checked
        // before it is used.
        if (!file.isFile()) {
            Toast.makeText(this, "素材已失效，请刷新或重新导入", Toast.LENGTH_LONG).show();
            return;
        }
        // In pick mode the asset is returned to the caller by id and kind, and no preference is
        // written.
        if (getIntent().getBooleanExtra("pick", false)) {
            setResult(RESULT_OK, new Intent().putExtra("watermark_asset_id", id).putExtra("watermark_asset_kind", kind));
            finish();
            return;
        }
        SharedPreferences p = getSharedPreferences("home_watermark", MODE_PRIVATE);
        // Kind 0 writes the logo keys and any other kind writes the signature keys; the asset is
        // also made visible. commit() is synchronous, so the toast can report whether the save
        // succeeded.
        boolean saved = p.edit().putString(kind == 0 ? "logo_asset" : "signature_asset", id)
                .putBoolean(kind == 0 ? "logo_visible" : "signature_visible", true)
                .commit();
        Toast.makeText(this, saved ? "已用于后续拍摄水印" : "选择保存失败，请重试", Toast.LENGTH_LONG).show();
    }

    @Override
    public String adPageKey() {
        return AdStrategyParser.toPageKey(WatermarkAssetsActivity.class.getName());
    }

    // Entry points for the listener classes in this package.
    public static void confirmDelete(WatermarkAssetsActivity activity, WatermarkAsset item) {
        activity.onDeleteConfirmed(item);
    }

    public static void importLogo(WatermarkAssetsActivity activity, View view) {
        activity.onImportLogoClick(view);
    }

    public static void updateState(WatermarkAssetsActivity activity, AssetState state) {
        activity.onStateUpdate(state);
    }

    public static void close(WatermarkAssetsActivity activity, View view) {
        activity.onBackClick(view);
    }

    public static WindowInsetsCompat dispatchInsets(View view, WindowInsetsCompat insets) {
        return applyInsets(view, insets);
    }

    public static void refresh(WatermarkAssetsActivity activity, View view) {
        activity.onRefreshClick(view);
    }

    public static void importSignature(WatermarkAssetsActivity activity, View view) {
        activity.onImportSignatureClick(view);
    }

    public static void picked(WatermarkAssetsActivity activity, Uri uri) {
        activity.onPicked(uri);
    }

    public static boolean isBusy(WatermarkAssetsActivity activity) {
        return activity.busy;
    }

    public static ArrayList<WatermarkAsset> getRows(WatermarkAssetsActivity activity) {
        return activity.rows;
    }

    public static void requestDelete(WatermarkAssetsActivity activity, WatermarkAsset item) {
        activity.onDeleteClick(item);
    }

    public static void useAsset(WatermarkAssetsActivity activity, WatermarkAsset item) {
        activity.onUseClick(item);
    }
}
