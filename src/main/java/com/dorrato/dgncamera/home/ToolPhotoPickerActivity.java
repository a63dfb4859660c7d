/*
 * Runs a photo picker screen for one of five image tools, chosen by the "tool" extra, and passes
 * the confirmed photo URIs to that tool's screen. Each resume starts a load on a single worker
 * thread, which queries the media store, and posts the result back to the main thread. A
 * generation counter lets only the newest load update the grid. The user builds an ordered
 * selection from the grid, the system document picker or earlier imports. On confirm, each URI is
 * opened on the worker before the selection is saved, recorded in a recent list and sent on.
 * Package classes reach the private logic through the static handle methods at the end.
 */
package com.dorrato.dgncamera.home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.Glide;
import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import welvevan.AdStrategyParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ToolPhotoPickerActivity extends AdPageActivity {
    private int tool;
    /**
     * Raised by each load and by onDestroy. A posted result whose number differs from this is
     * stale and is dropped.
     */
    private int generation;
    /**
     * True while a confirm check runs. It blocks a second confirm and disables the next button.
     */
    private boolean checking;
    /**
     * Bucket id of the album being shown. Null means the recent view, which also lists imported
     * URIs.
     */
    private String bucket;
    private final ToggleSet selection = new ToggleSet();
    private final ArrayList<String> photos = new ArrayList<>();
    /**
     * URIs the user brought in through the document picker or an initial selection, kept in
     * insertion order. They are shown in the recent view even without media permission.
     */
    private final LinkedHashSet<String> imported = new LinkedHashSet<>();
    /**
     * One thread, so loads and file checks run one at a time, in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Bucket id to album name, from the latest load, in query order. It feeds the album chooser.
     */
    private final LinkedHashMap<String, String> albums = new LinkedHashMap<>();
    /**
     * Photo URI to a caption of display name plus date, filled by the latest load.
     */
    private final HashMap<String, String> labels = new HashMap<>();
    private PhotoPickerAdapter adapter;

    /**
     * Launchers must be registered before the activity starts, so all three are created as fields
     * during construction.
     */
    private final ActivityResultLauncher<String[]> permission =
            registerForActivityResult(
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    new ToolPhotoPickerCallback(this, 1));

    private final ActivityResultLauncher<String[]> one =
            registerForActivityResult(
                    new ActivityResultContracts.OpenDocument(),
                    new ToolPhotoPickerCallback(this, 2));

    private final ActivityResultLauncher<String[]> many =
            registerForActivityResult(
                    new ActivityResultContracts.OpenMultipleDocuments(),
                    new ToolPhotoPickerCallback(this, 3));

    @Override
    public String adPageKey() {
        // The ad page key comes from this class's fully qualified name.
        return AdStrategyParser.toPageKey(ToolPhotoPickerActivity.class.getName());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Clamps the tool to 0..4. An extra of 7 becomes 4, and -1 or a missing extra becomes 0.
        tool = Math.max(0, Math.min(4, getIntent().getIntExtra("tool", 0)));
        setContentView(R.layout.activity_tool_picker);
        // Draws behind the system bars. The insets listener then pads the root so content stays
        // clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.picker_root),
                new ToolPhotoPickerCallback(this, 0));
        WindowCompat.getInsetsController(getWindow(), findViewById(R.id.picker_root)).setAppearanceLightStatusBars(false);
        ArrayList<String> restoredSelection = new ArrayList<>();
        try {
            // Starts from the selection last confirmed for this tool. A corrupt stored value
            // leaves the list empty.
            JSONArray savedSelection = new JSONArray(prefs().getString("selection_" + tool, "[]"));
            for (int selectionIndex = 0; selectionIndex < savedSelection.length(); selectionIndex++) restoredSelection.add(savedSelection.getString(selectionIndex));
        } catch (JSONException ignored) {
        }
        // A saved state replaces the stored selection, even when its list is null. Without state,
        // the intent extras take priority, with "initial_uris" checked before "initial".
        if (state != null) {
            restoredSelection = state.getStringArrayList("selected");
            final ArrayList<String> restoredImported = state.getStringArrayList("imported");
            if (restoredImported != null) imported.addAll(restoredImported);
        } else if (getIntent().hasExtra("initial_uris")) restoredSelection = getIntent().getStringArrayListExtra("initial_uris");
        else if (getIntent().hasExtra("initial")) {
            restoredSelection = new ArrayList<>();
            restoredSelection.add(getIntent().getStringExtra("initial"));
        }
        final boolean single = single();
        final ArrayList<String> items = selection.items;
        items.clear();
        if (restoredSelection != null) {
            // Nulls and duplicates are skipped. For a single-photo tool, [null, "a", "b"] yields
            // just "a".
            final int count = restoredSelection.size();
            for (int index = 0; index < count; index++) {
                final String value = restoredSelection.get(index);
                if (value != null && !items.contains(value)) items.add(value);
                // Single-photo tools keep only the first usable entry.
                if (single && !items.isEmpty()) break;
            }
        }
        // Initial picks count as imported, so they appear in the recent grid even without media
        // permission.
        imported.addAll(new ArrayList<>(selection.items));
        adapter = new PhotoPickerAdapter(this);
        ((GridView) findViewById(R.id.picker_grid)).setAdapter(adapter);
        ((GridView) findViewById(R.id.picker_grid)).setOnItemClickListener((adapterView, view, position, id) -> {
            // Grid taps toggle the tapped photo in the selection. The single flag is passed so a
            // one-photo tool can keep at most one.
            selection.toggle(photos.get(position), single());
            render();
        });
        findViewById(R.id.picker_cancel).setOnClickListener(new PickerClickListener(this, 0));
        findViewById(R.id.picker_add).setOnClickListener(new PickerClickListener(this, 1));
        findViewById(R.id.picker_access).setOnClickListener(new PickerClickListener(this, 2));
        findViewById(R.id.picker_album).setOnClickListener(new PickerClickListener(this, 3));
        // The album is restored after the listeners are set. The first load comes from onResume,
        // which runs after onCreate.
        if (state != null) bucket = state.getString("bucket");
        findViewById(R.id.picker_next).setOnClickListener(new PickerClickListener(this, 4));
        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the grid reflects permission changes made in the system
        // dialog or settings.
        load();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("bucket", bucket);
        // Copies are stored so later changes to the live lists do not affect the saved state.
        state.putStringArrayList("selected", new ArrayList<>(selection.items));
        state.putStringArrayList("imported", new ArrayList<>(imported));
    }

    @Override
    public void onDestroy() {
        // Bumping the generation makes any result still in flight fail the check in showLoaded.
        // Removing the handler callbacks drops posts already queued.
        generation++;
        worker.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void load() {
        // Captures the access flag, a copy of the imported set and the bucket on the main thread,
        // so the worker never reads fields that change.
        final int current = ++generation;
        final boolean hasAccess = hasAccess();
        final ArrayList<String> granted = new ArrayList<>(imported);
        final String selectedBucket = bucket;
        worker.execute(new ImageLoadTask(this, hasAccess, selectedBucket, granted, current));
    }

    /**
     * Runs on the worker. The status starts as a failure message and is cleared only if the query
     * finishes. A SecurityException sets a different message, and any other exception keeps the
     * failure message.
     */
    private void loadInBackground(boolean hasAccess, String selectedBucket, ArrayList<String> granted, int current) {
        final LinkedHashSet<String> found = new LinkedHashSet<>();
        final LinkedHashMap<String, String> buckets = new LinkedHashMap<>();
        final HashMap<String, String> names = new HashMap<>();
        String status;
        if (hasAccess) {
            status = "照片读取失败，可通过添加照片继续";
            try {
                try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[] {"_id", "bucket_id", "bucket_display_name", "_display_name", "date_added"},
                        null, null, "date_added DESC")) {
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final String bucketId = cursor.getString(1);
                            String bucketName = cursor.getString(2);
                            if (bucketName == null) bucketName = "未命名相册";
                            buckets.put(bucketId, bucketName);
                            final String uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    cursor.getLong(0)).toString();
                            names.put(uri, cursor.getString(3) + " · "
                                    + DateFormat.format("yyyy-MM-dd", cursor.getLong(4) * 1000L));
                            if (selectedBucket == null || selectedBucket.equals(bucketId)) found.add(uri);
                        }
                    }
                }
                status = "";
            } catch (SecurityException exception) {
                status = "照片授权已变化，请重新选择或管理授权";
            } catch (Exception ignored) {
            }
        } else status = "";
        // Imported URIs go after the media store rows, only in the recent view. The LinkedHashSet
        // keeps a URI already found by the query from appearing twice.
        if (selectedBucket == null) found.addAll(granted);
        final String message = status;
        // Results are handed over on the main looper because views may only be touched there.
        main.post(() -> showLoaded(current, found, buckets, names, selectedBucket, message));
    }

    private void showLoaded(int current, LinkedHashSet<String> found, LinkedHashMap<String, String> buckets,
            HashMap<String, String> names, String selectedBucket, String status) {
        // Results of an outdated load are dropped.
        if (isFinishing() || isDestroyed() || current != generation) return;
        // Replaces the contents instead of the list objects, since the adapter reads these same
        // instances through photosOf and labelsOf.
        photos.clear();
        photos.addAll(found);
        albums.clear();
        albums.putAll(buckets);
        labels.clear();
        labels.putAll(names);
        adapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.picker_album)).setText((selectedBucket == null ? "最近照片"
                : buckets.getOrDefault(selectedBucket, "相册不可访问")) + " ▾");
        final TextView statusView = findViewById(R.id.picker_status);
        // An empty status means no error, so a hint is chosen instead: one for an empty grid, one
        // for a single-photo tool, one for ordered multi-select.
        if (status.isEmpty()) {
            if (photos.isEmpty()) status = "暂无可访问照片，请添加照片或管理授权";
            else if (single()) status = "图片编辑 · 请选择一张照片";
            else status = "按点击顺序选择照片";
        }
        statusView.setText(status);
    }

    private boolean hasAccess() {
        // On API 33+ the image permission is checked, and older versions check external storage.
        // On API 34+ a partial grant for user-selected media also counts.
        return ContextCompat.checkSelfPermission(this, Build.VERSION.SDK_INT >= 33 
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                || (Build.VERSION.SDK_INT >= 34 && ContextCompat.checkSelfPermission(this, 
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean single() {
        return tool == 0;
    }

    private void requestAccess() {
        // API 34+ asks for both full and partial image access, so the system can offer the limited
        // choice.
        if (Build.VERSION.SDK_INT >= 34) permission.launch(new String[] {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED});
        else permission.launch(new String[] {
                Build.VERSION.SDK_INT < 33 ? Manifest.permission.READ_EXTERNAL_STORAGE
                        : Manifest.permission.READ_MEDIA_IMAGES});
    }

    private void add() {
        try {
            // The single-photo tool opens the one-document picker, and other tools open the
            // multi-document one. Both are limited to image MIME types.
            if (single()) one.launch(new String[] {"image/*"});
            else many.launch(new String[] {"image/*"});
        } catch (ActivityNotFoundException exception) {
            toast("设备没有可用的系统选图器");
        }
    }

    private void accept(List<Uri> uris) {
        for (Uri uri : uris) {
            try {
                // Asks to keep read access across restarts. URIs that cannot be persisted are
                // still used for this session.
                getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
            }
            final String value = uri.toString();
            imported.add(value);
            // Only unselected URIs are toggled, so picking a photo that is already selected never
            // removes it.
            if (selection.items.indexOf(value) < 0) selection.toggle(value, single());
        }
        render();
        // Reloads so new imports show up in the recent grid.
        load();
    }

    private void onPermissionResult(Map<String, Boolean> result) {
        load();
    }

    private void onPhotoPicked(Uri uri) {
        if (uri != null) accept(Collections.singletonList(uri));
    }

    private void chooseAlbum() {
        final ArrayList<String> keys = new ArrayList<>();
        // A null key at index 0 stands for the recent view, which keeps keys in step with choices.
        keys.add(null);
        keys.addAll(albums.keySet());
        final ArrayList<String> choices = new ArrayList<>();
        choices.add("最近照片");
        choices.addAll(albums.values());
        // One extra slot holds the cancel label. Its action slot stays null. With two albums the
        // labels are recent, album one, album two, cancel.
        final String[] labels = new String[choices.size() + 1];
        final Runnable[] actions = new Runnable[choices.size() + 1];
        for (int index = 0; index < choices.size(); index++) {
            final String target = keys.get(index);
            labels[index] = choices.get(index);
            actions[index] = new ActivityActionRunnable(1, this, target);
        }
        labels[choices.size()] = "取消";
        WatermarkImageUtils.showEditorDialog(this, "选择相册", "显示系统允许访问的照片", null, labels, actions);
    }

    private void selectBucket(String bucket) {
        this.bucket = bucket;
        load();
    }

    private void confirm() {
        // Ignores taps while a check runs or when nothing is selected.
        if (checking || selection.items.size() == 0) return;
        final ArrayList<String> values = new ArrayList<>(selection.items);
        checking = true;
        render();
        // Limits are checked after checking is set. Each failing branch clears the flag and
        // re-renders before returning. Tools 1 and 2 allow 200 photos, tool 3 allows 16, and tool
        // 4 needs 2 to 30.
        if (tool == 1 || tool == 2) if (values.size() > 200) {
            checking = false;
            render();
            toast("每批最多 200 张，请先移除部分照片");
            return;
        }
        if (tool == 3) if (values.size() > 16) {
            checking = false;
            render();
            toast("相册拼图最多 16 张，请先移除部分照片");
            return;
        }
        if (tool==4 && (values.size()<2 || values.size()>30)) { checking=false;render();toast("GIF 需要 2～30 张照片，请调整选择");return; }
        // The check runs on the worker, queued behind any pending load, because opening files may
        // block.
        worker.execute(new ActivityActionRunnable(2, this, values));
    }

    /**
     * Opens each URI for reading and closes it right away. The first URI that returns null or
     * throws is reported, and the rest are skipped.
     */
    private void checkFiles(ArrayList<String> values) {
        String failedUri = null;
        for (String uri : values) try {
            ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            if (fileDescriptor != null) {
                fileDescriptor.close();
                continue;
            }
            failedUri = uri;
            break;
        } catch (Exception ignored) {
            failedUri = uri;
            break;
        }
        main.post(new DispatchRunnable(12, failedUri, this, values));
    }

    private void finishCheck(ArrayList<String> values, String failedUri) {
        if (isFinishing() || isDestroyed()) return;
        checking = false;
        render();
        // The user may change the selection while the check runs. ArrayList equality depends on
        // order, so reordering also counts as a change and needs a new confirm.
        if (!values.equals(new ArrayList<>(selection.items))) {
            toast("选择已变化，请重新确认");
            return;
        }
        if (failedUri != null) {
            toast("所选照片已删除或无法访问，请移除后重新选择");
            return;
        }
        // Stores the confirmed list under this tool's key, where onCreate reads it the next time.
        prefs().edit().putString("selection_" + tool, new JSONArray(values).toString()).apply();
        record(values);
        // Tool 0 receives only the first URI. Tool 1 also forwards the watermark extras from its
        // own intent, with -1 when the template is missing.
        if (tool == 0) startActivity(new Intent(this, ImageEditorActivity.class)
                .putExtra("uri", values.get(0)));
        else if (tool == 1) startActivity(new Intent(this, BatchWatermarkActivity.class)
                .putStringArrayListExtra("uris", values)
                .putExtra("watermark_template", getIntent().getIntExtra("watermark_template", -1))
                .putExtra("watermark_preset_config", getIntent().getStringExtra("watermark_preset_config")));
        else if (tool == 2) startActivity(new Intent(this, ImageCompressionActivity.class)
                .putStringArrayListExtra("uris", values));
        else if (tool == 3) startActivity(new Intent(this, AlbumCollageActivity.class)
                .putStringArrayListExtra("uris", values));
        else if (tool==4) startActivity(new Intent(this,GifMakerActivity.class).putStringArrayListExtra("uris", values));
    }

    private void record(List<String> values) {
        try {
            final JSONArray old = new JSONArray(prefs().getString("recent", "[]"));
            final JSONArray next = new JSONArray();
            final HashSet<String> seen = new HashSet<>();
            for (String value : values) {
                // The new values come first, up to 20 entries, each stamped with the current time.
                if (next.length() >= 20) break;
                final JSONObject item = new JSONObject();
                item.put("uri", value);
                item.put("tool", tool);
                item.put("time", System.currentTimeMillis());
                next.put(item);
                seen.add(value);
            }
            // Older entries fill the rest up to 20, skipping any URI already listed. With new A,
            // B, C and old B, D, E, the result starts A, B, C, D, E.
            for (int index = 0; index < old.length() && next.length() < 20; index++) {
                final JSONObject item = old.getJSONObject(index);
                if (seen.add(item.getString("uri"))) next.put(item);
            }
            prefs().edit().putString("recent", next.toString()).apply();
        } catch (JSONException exception) {
            toast("使用记录保存失败");
            return;
        }
    }

    private void render() {
        // The grid is refreshed as well, so its tiles can show the new selection state.
        if (adapter != null) adapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.picker_count)).setText("已选" + selection.items.size() + "张");
        final Button next = findViewById(R.id.picker_next);
        next.setText(checking ? "正在检查照片…" : "下一步（" + selection.items.size() + "）");
        // Next is enabled only with at least one photo and no check running.
        next.setEnabled(selection.items.size() > 0 && !checking);
        final LinearLayout strip = findViewById(R.id.picker_selected);
        // The strip is rebuilt from scratch on every render, in selection order, with a 1-based
        // position label on each cell.
        strip.removeAllViews();
        final ArrayList<String> values = new ArrayList<>(selection.items);
        for (int index = 0; index < values.size(); index++) {
            final String value = values.get(index);
            final View cell = getLayoutInflater().inflate(R.layout.tool_photo_cell, strip, false);
            // Cells are 72 by 80 dp. Glide is asked for the same size, so thumbnails are decoded
            // small and cropped to fill.
            cell.setLayoutParams(new LinearLayout.LayoutParams(dp(72), dp(80)));
            Glide.with(this).load(Uri.parse(value))
                    .override(dp(72), dp(80))
                    .centerCrop()
                    .into((ImageView) cell.findViewById(R.id.tool_thumb));
            final TextView order = cell.findViewById(R.id.tool_order);
            order.setText(index + 1 + "×");
            cell.setContentDescription("移除第" + (index + 1) + "张照片");
            cell.setOnClickListener(new ClickDispatcher(13, this, value));
            strip.addView(cell);
        }
    }

    private void onSelectedClick(String value, View view) {
        // A tap on a strip cell toggles its URI in the selection, the same call the grid uses.
        selection.toggle(value, single());
        render();
    }

    private SharedPreferences prefs() {
        // Private preferences hold both the per-tool selections and the recent list.
        return getSharedPreferences("image_tools", MODE_PRIVATE);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds. At density 2.75, 72 becomes 198 and 12 becomes 33.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private WindowInsetsCompat applyInsets(View root, WindowInsetsCompat insets) {
        // Cutout insets are combined with the bar insets so content stays clear of a notch. Each
        // side then gets an extra 12 dp.
        final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
        final int spacing = dp(12);
        root.setPadding(bars.left + spacing, bars.top + spacing, bars.right + spacing, bars.bottom + spacing);
        // Insets are returned unconsumed, so child views still receive them.
        return insets;
    }

    private void onCancelClick(View view) {
        finish();
    }

    private void onAddClick(View view) {
        add();
    }

    private void onAccessClick(View view) {
        requestAccess();
    }

    private void onAlbumClick(View view) {
        chooseAlbum();
    }

    private void onNextClick(View view) {
        confirm();
    }

    // Entry points used by the listener, callback, task and adapter classes of this package.

    public static void handleSelectedClick(ToolPhotoPickerActivity activity, String value, View view) {
        activity.onSelectedClick(value, view);
    }

    public static WindowInsetsCompat handleInsets(ToolPhotoPickerActivity activity, View view, WindowInsetsCompat insets) {
        return activity.applyInsets(view, insets);
    }

    public static void handleCheckFiles(ToolPhotoPickerActivity activity, ArrayList<String> values) {
        activity.checkFiles(values);
    }

    public static void handleCheckResult(ToolPhotoPickerActivity activity, ArrayList<String> values, String failedUri) {
        activity.finishCheck(values, failedUri);
    }

    public static void handlePhotoPicked(ToolPhotoPickerActivity activity, Uri uri) {
        activity.onPhotoPicked(uri);
    }

    public static void handleAlbumClick(ToolPhotoPickerActivity activity, View view) {
        activity.onAlbumClick(view);
    }

    public static void handlePermissionResult(ToolPhotoPickerActivity activity, Map<String, Boolean> result) {
        activity.onPermissionResult(result);
    }

    public static void handleBucketSelected(ToolPhotoPickerActivity activity, String bucket) {
        activity.selectBucket(bucket);
    }

    public static void handleAddClick(ToolPhotoPickerActivity activity, View view) {
        activity.onAddClick(view);
    }

    public static void handleAccessClick(ToolPhotoPickerActivity activity, View view) {
        activity.onAccessClick(view);
    }

    public static void handlePhotosPicked(ToolPhotoPickerActivity activity, List<Uri> uris) {
        activity.accept(uris);
    }

    public static void handleLoad(ToolPhotoPickerActivity activity, boolean hasAccess, String selectedBucket,
            ArrayList<String> granted, int current) {
        activity.loadInBackground(hasAccess, selectedBucket, granted, current);
    }

    public static void handleCancelClick(ToolPhotoPickerActivity activity, View view) {
        activity.onCancelClick(view);
    }

    public static void handleNextClick(ToolPhotoPickerActivity activity, View view) {
        activity.onNextClick(view);
    }

    public static HashMap<String, String> labelsOf(ToolPhotoPickerActivity activity) {
        // Returns the live map itself, which showLoaded refills in place.
        return activity.labels;
    }

    public static ArrayList<String> photosOf(ToolPhotoPickerActivity activity) {
        return activity.photos;
    }

    public static ToggleSet selectionOf(ToolPhotoPickerActivity activity) {
        return activity.selection;
    }

    public static int thumbnailSize(ToolPhotoPickerActivity activity) {
        // Grid thumbnails use 160 dp, converted to pixels for this display.
        return activity.dp(160);
    }
}
