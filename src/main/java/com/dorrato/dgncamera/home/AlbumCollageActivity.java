/*
 * Runs the album collage editor. It shows a preview, a thumbnail strip and controls for columns,
 * gap, background, fill mode, header, numbering, captions, order, replacement and removal, and
 * each edit reaches AlbumCollageModel as a freshly copied CollageConfig passed to apply. The
 * model's LiveData drives the screen: onStateChanged takes each AlbumEvent, rebuilds the panel
 * through build and, when layout or selection changed, queues a render whose preview and focus
 * bitmaps return through onPreviewRendered. Export takes three steps: the chosen width and format
 * are applied first, pendingExport waits for the next idle event, and exportReady then checks
 * storage permission before calling the model's export. The static methods at the end route other
 * classes of the package into these same handlers.
 */
package com.dorrato.dgncamera.home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import welvevan.AdStrategyParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Holds the latest CollageConfig snapshot in edit and the selected photo's uuid in selected. The
 * busy flag copies the last AlbumEvent and is checked by the edit, selection, menu and export
 * entry points, so new edits are dropped while a model task runs.
 */
public final class AlbumCollageActivity extends AdPageActivity {
    /**
     * Obtained from ViewModelProvider, so it outlives configuration changes, while the view fields
     * below are rebuilt.
     */
    private AlbumCollageModel model;
    private LinearLayout panel;
    /**
     * Preview view. It is recreated on every build and receives bitmaps in onPreviewRendered and
     * from the cached preview.
     */
    private ImageView image;
    /**
     * Set only while the selected photo is in fill mode and has no error text; otherwise build
     * leaves it null and bindFocus does nothing.
     */
    private ZoomCropImageView focus;
    private TextView notice;
    /**
     * Null until the first AlbumEvent that carries a snapshot. The change helper never mutates it
     * directly; it mutates a copy and waits for the model to send the next snapshot.
     */
    private CollageConfig edit;
    /**
     * Draft id. sourceFile uses it as the folder name under WorkDraft.collageDir when it resolves
     * each photo's private copy.
     */
    private String draft = "";
    /**
     * Uuid of the selected photo, or "" for none. index() looks it up in edit.items.
     */
    private String selected = "";
    /**
     * Signature of the last queued render: the config JSON, then '/', then the selected id.
     * Clearing it forces the next idle snapshot to render again.
     */
    private String lastRender = "";
    private boolean busy;
    /**
     * onHistoryLoaded acts only while this is true. LiveData redelivers its last value to a new
     * observer, and the field starts false after recreation, so an old history list does not
     * reopen the dialog.
     */
    private boolean historyRequested;
    /**
     * Set when an export option is applied. onStateChanged consumes it at the next event that is
     * not busy.
     */
    private boolean pendingExport;

    /**
     * Multi-document picker for adding photos; the result goes to onPhotosPicked.
     */
    private final ActivityResultLauncher<String[]> add =
            registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), this::onPhotosPicked);
    /**
     * Single-document picker; the chosen image replaces the photo selected at the moment the
     * result arrives.
     */
    private final ActivityResultLauncher<String[]> replace =
            registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onPhotoReplaced);
    /**
     * Only launched on Android 9 and below, where exportReady needs WRITE_EXTERNAL_STORAGE.
     */
    private final ActivityResultLauncher<String> storage =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onStoragePermissionResult);

    @Override
    public String adPageKey() {
        // The ad page key is derived from the fully qualified class name through AdStrategyParser.
        return AdStrategyParser.toPageKey(AlbumCollageActivity.class.getName());
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_album_collage);
        panel = (LinearLayout) findViewById(R.id.album_panel);
        // Draws edge to edge; applySystemInsets then pads the root so content stays clear of bars
        // and cutouts.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View root = findViewById(R.id.album_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, AlbumCollageActivity::applySystemInsets);
        // Passing false turns off the light appearance, so status and navigation bar icons are
        // drawn light over the dark screen.
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(false);
        // After recreation, selection and draft come from the saved bundle. On a first launch the
        // draft id comes from the intent extra and is null when that extra is absent.
        if (saved != null) {
            selected = saved.getString("selected", "");
            draft = saved.getString("draft", "");
        } else {
            draft = getIntent().getStringExtra("draft");
        }
        model = new ViewModelProvider(this).get(AlbumCollageModel.class);
        findViewById(R.id.album_back).setOnClickListener(this::onBackClicked);
        findViewById(R.id.album_add).setOnClickListener(this::onAddPhotosClicked);
        findViewById(R.id.album_more).setOnClickListener(this::onDraftMenuClicked);
        findViewById(R.id.album_export).setOnClickListener(this::onExportClicked);
        // Routes system back through back(), so the busy and unsaved-changes checks apply to
        // gestures as well as the toolbar button.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                back();
            }
        });
        // Each model LiveData feeds one handler. Values are redelivered after recreation, which is
        // why the handlers below guard on their own flags.
        model.events.observe(this, this::onStateChanged);
        model.previews.observe(this, this::onPreviewRendered);
        model.closed.observe(this, this::onDoneDialogDismissed);
        model.exported.observe(this, this::onExportFinished);
        model.history.observe(this, this::onHistoryLoaded);
        List<String> incoming = getIntent().getStringArrayListExtra("uris");
        // A history launch without a draft only shows a prompt and loads nothing; the draft list
        // arrives through loadHistory below.
        if (getIntent().getBooleanExtra("history", false)
                && (draft == null || draft.isEmpty())) {
            ((TextView) findViewById(R.id.album_status)).setText("选择一个相册拼图草稿，或添加图片新建。");
        } else {
            // Local copies fix the draft id and uri list at this moment for the queued load
            // lambda.
            String draftId = draft;
            List<String> uris = incoming == null ? Collections.emptyList() : incoming;
            // The model survives recreation, so the initial load only runs once.
            if (!model.loaded) {
                model.loaded = true;
                ArrayList<String> values = new ArrayList<>(uris);
                model.perform(() -> model.load(draftId, values), "");
            }
        }
        // The history list opens only on a fresh launch. historyRequested is set before
        // loadHistory is queued, so onHistoryLoaded accepts the result.
        if (saved == null && getIntent().getBooleanExtra("history", false)) {
            historyRequested = true;
            model.executor.execute(model::loadHistory);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The config itself is kept in the model; only the selection and draft id need the bundle.
        super.onSaveInstanceState(outState);
        outState.putString("selected", selected);
        outState.putString("draft", draft);
    }

    /**
     * Pads the view by the union of system bar and display cutout insets, then returns the insets
     * unconsumed.
     */
    static WindowInsetsCompat applySystemInsets(View v, WindowInsetsCompat inset) {
        Insets bars = inset.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return inset;
    }

    private void onStateChanged(AlbumEvent event) {
        // Every event updates busy. Only events that carry a snapshot replace draft and edit;
        // message-only events just refresh the status line and toast.
        busy = event.busy;
        String message = event.message;
        if (event.snapshot != null) {
            draft = event.draft;
            edit = event.snapshot;
            // If the selected photo disappeared, for example after a removal or a restore,
            // selection falls back to the first photo, or to "" when the collage is empty.
            if (index() < 0) {
                selected = edit.items.isEmpty() ? "" : edit.items.get(0).uuid;
            }
            build();
            // Renders only when idle and non-empty, and only when the signature changed. Example:
            // an event with the same config JSON and the same selected id produces an equal
            // string, so no second render is queued.
            if (!busy && !edit.items.isEmpty()) {
                String sig = edit.toJsonString() + '/' + selected;
                if (!sig.equals(lastRender)) {
                    lastRender = sig;
                    String selectedId = selected;
                    if (!model.released && model.session != null) {
                        // Each queued render takes a new number from renderGeneration and is
                        // passed that number with the selected id.
                        int generation = model.renderGeneration.incrementAndGet();
                        model.executor.execute(() -> model.render(generation, selectedId));
                    }
                }
            }
        }
        TextView status = findViewById(R.id.album_status);
        // An empty message shows the default hint about the limit, originals and draft recovery.
        status.setText(message.isEmpty() ? "最多 16 张 · 原图保留 · 草稿自动恢复" : message);
        // A non-empty message is also toasted, but only once the model is idle.
        if (!message.isEmpty() && !busy) toast(message);
        // The idle event that follows an export option's apply decides the export. An empty
        // message lets it proceed; any message clears the flag without exporting. The call is
        // posted to the export button, so it runs after this handler and build have finished.
        if (pendingExport && !busy) {
            pendingExport = false;
            if (message.isEmpty()) findViewById(R.id.album_export).post(this::exportReady);
        }
    }

    /**
     * Rebuilds the whole panel from edit, so image, notice and focus are new views after each call
     * and old references are dropped.
     */
    private void build() {
        panel.removeAllViews();
        panel.addView(text(edit.items.size() + " 张照片 · " + edit.columns + " 列 · "
                + (edit.fill ? "填满格子" : "完整显示"), 18));
        image = new ImageView(this);
        image.setAdjustViewBounds(true);
        image.setMaxHeight(dp(480));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription("相册拼图实际排版预览");
        panel.addView(image, new LinearLayout.LayoutParams(-1, -2));
        image.setOnClickListener(this::onPreviewClicked);
        notice = text(edit.items.isEmpty() ? "请添加至少 2 张照片。" : "正在生成预览…", 12);
        notice.setTextColor(0xffadb7bd);
        panel.addView(notice);

        HorizontalScrollView strip = new HorizontalScrollView(this);
        LinearLayout row = row();
        strip.addView(row);
        // Thumbnail strip: the selected cell gets the yellow background and dark number text.
        // Numbers are two-digit and 1-based, so index 0 is shown as "01".
        for (int i = 0; i < edit.items.size(); i++) {
            CollageItem item = edit.items.get(i);
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(dp(3), dp(3), dp(3), dp(3));
            cell.setBackgroundColor(item.uuid.equals(selected) ? 0xffffc541 : 0xff242b2f);
            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(icon, new LinearLayout.LayoutParams(dp(70), dp(70)));
            // Thumbnails load the draft's private source copy, not the picked uri, scaled to 70
            // dp.
            Glide.with(this).load(sourceFile(item)).override(dp(70), dp(70)).centerCrop().into(icon);
            TextView number = text(String.format(Locale.ROOT, "%02d", i + 1), 12);
            number.setTextColor(item.uuid.equals(selected) ? 0xff15191c : 0xffffffff);
            cell.addView(number);
            cell.setContentDescription("选择照片 " + (i + 1));
            cell.setOnClickListener(v -> onPhotoSelected(item, v));
            row.addView(cell);
        }
        panel.addView(strip);

        LinearLayout columns = row();
        columns.addView(text("列数", 14));
        for (int i = 1; i <= 4; i++) {
            // Loop variables are not effectively final, so the column count is copied before the
            // lambda captures it.
            int columnCount = i;
            equal(columns, button((edit.columns == i ? "✓ " : "") + i + "列", () -> change(config -> config.columns = columnCount)));
        }
        panel.addView(columns);
        panel.addView(text("间距 " + edit.gap + "（按 1000 px 布局等比缩放）", 14));
        SeekBar gap = new SeekBar(this);
        // The gap runs from 0 to 32. The label says it is scaled from a 1000 px layout.
        gap.setMax(32);
        gap.setProgress(edit.gap);
        gap.setProgressTintList(ColorStateList.valueOf(0xffffc541));
        gap.setThumbTintList(ColorStateList.valueOf(0xffffc541));
        gap.setContentDescription("拼图间距");
        gap.setEnabled(!busy);
        panel.addView(gap, new LinearLayout.LayoutParams(-1, dp(48)));
        gap.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Commits only when the drag ends, so moving the thumb queues one change rather
                // than one per step.
                onSpacingChanged(seekBar.getProgress());
            }
        });

        LinearLayout colors = row();
        String[] colorNames = {"白色", "深灰", "米色"};
        // Background is stored as index 0, 1 or 2, matching the order of colorNames.
        for (int i = 0; i < 3; i++) {
            int colorIndex = i;
            equal(colors, button((edit.background == i ? "✓ " : "") + colorNames[i], () -> change(config -> config.background = colorIndex)));
        }
        panel.addView(colors);

        LinearLayout modes = row();
        // The two mode buttons set fill to false (whole photo shown) or true (cell filled); the
        // check mark goes on the active one.
        equal(modes, button(edit.fill ? "完整显示" : "✓ 完整显示", () -> change(config -> config.fill = false)));
        equal(modes, button(edit.fill ? "✓ 填满格子" : "填满格子", () -> change(config -> config.fill = true)));
        panel.addView(modes);
        panel.addView(text("保持原比例，末行同尺寸居左；切换列数保留全部照片。", 12));

        LinearLayout extra = row();
        equal(extra, button("表头", this::header));
        equal(extra, button(edit.numbering ? "✓ 编号" : "编号", () -> change(config -> config.numbering = !config.numbering)));
        equal(extra, button("单图说明", this::caption));
        panel.addView(extra);
        LinearLayout tools = row();
        equal(tools, button("排序", this::sort));
        equal(tools, button("替换照片", this::onReplaceClicked));
        equal(tools, button("移除照片", this::remove));
        panel.addView(tools);

        // The detail section appears only when a photo is selected.
        int position = index();
        focus = null;
        if (position >= 0) {
            CollageItem item = edit.items.get(position);
            panel.addView(text("照片 " + (position + 1) + " · " + item.payload, 14));
            // A non-empty fontName is shown in red as the item's error text with a retry button
            // that calls model.reimport. The crop editor is then skipped, and export stays
            // disabled.
            if (!item.fontName.isEmpty()) {
                TextView error = text(item.fontName, 14);
                error.setTextColor(0xffff7777);
                panel.addView(error);
                panel.addView(button("重试未完成的导入", model::reimport));
            }
            if (edit.fill && item.fontName.isEmpty()) {
                panel.addView(text("单图取景 · 拖动调整裁切位置", 16));
                FrameLayout frame = new FrameLayout(this);
                focus = new ZoomCropImageView(this);
                // Starts centred; bindFocus replaces the offsets and bitmap once a render for this
                // photo arrives.
                focus.offsetX = 0.5f;
                focus.offsetY = 0.5f;
                focus.setScaleType(ImageView.ScaleType.MATRIX);
                focus.setBackgroundColor(0xff242b2f);
                focus.setContentDescription("单图取景，拖动调整填满位置");
                frame.addView(focus, new FrameLayout.LayoutParams(-1, dp(230), Gravity.CENTER));
                panel.addView(frame);
                // index() runs inside the action on the copied config, so the reset applies to
                // whichever photo is selected when the copy is made.
                panel.addView(button("取景居中", () -> change(config -> {
                    config.items.get(index()).x = .5f;
                    config.items.get(index()).y = .5f;
                })));
            }
        }

        Button export = findViewById(R.id.album_export);
        // Export needs at least two photos and no error text on any of them. Example: three photos
        // with one failed import leave the button disabled.
        boolean exportable = edit.items.size() >= 2
                && edit.items.stream().allMatch(item -> item.fontName.isEmpty());
        export.setEnabled(!busy && exportable);
        export.setText(busy ? "正在处理…" : "导出拼图");
        findViewById(R.id.album_add).setEnabled(!busy);
        findViewById(R.id.album_more).setEnabled(!busy);
        // The last cached preview is put on the new image view, so a rebuild does not blank the
        // preview while a new render is pending.
        AlbumCollageResult cached = model.previews.getValue();
        if (cached != null) {
            String cachedNotice = cached.notice;
            if (!edit.items.isEmpty()) {
                image.setImageBitmap(cached.previewBitmap);
                if (!cachedNotice.isEmpty()) {
                    notice.setText(cachedNotice);
                }
                bindFocus(cached);
            }
        }
    }

    private void onSpacingChanged(int progress) {
        change(config -> config.gap = progress);
    }

    /**
     * Ignored while busy or before the first snapshot. The action changes a copy of edit, so the
     * screen keeps showing edit until the model reports back, and a further copy of that result is
     * what the queued apply receives.
     */
    void change(Consumer<CollageConfig> action) {
        if (busy || edit == null) return;
        CollageConfig next = edit.copy();
        action.accept(next);
        CollageConfig snapshot = next.copy();
        model.perform(() -> model.apply(snapshot), "");
    }

    void onPhotoSelected(CollageItem item, View view) {
        // Selecting a photo changes no config, so lastRender is cleared and a render is queued
        // here directly, which refreshes the focus bitmap for the new photo.
        if (busy) return;
        selected = item.uuid;
        lastRender = "";
        build();
        String selectedId = selected;
        if (!model.released && model.session != null) {
            int generation = model.renderGeneration.incrementAndGet();
            model.executor.execute(() -> model.render(generation, selectedId));
        }
    }

    private void onPreviewClicked(View view) {
        showPreview();
    }

    private void showPreview() {
        // Needs a rendered preview; without one, the click does nothing.
        AlbumCollageResult result = model.previews.getValue();
        if (result == null || result.previewBitmap == null) return;
        Bitmap shown;
        try {
            // The dialog shows its own ARGB_8888 copy of the cached preview. An OutOfMemoryError
            // during the copy is caught and reported by toast instead.
            shown = result.previewBitmap.copy(Bitmap.Config.ARGB_8888, false);
        } catch (OutOfMemoryError error) {
            toast("内存不足，暂时无法放大预览");
            return;
        }
        RecyclingImageView preview = new RecyclingImageView(this, shown);
        preview.setAdjustViewBounds(true);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(shown);
        WatermarkImageUtils.showEditorDialog(this, "拼图预览", "导出时按所选宽度生成；已有照片水印保持原样。",
                preview, new String[]{"关闭"}, new Runnable[]{null});
    }

    private void header() {
        // The title input starts from the current title and accepts at most 200 characters.
        EditText input = input(edit.title, 200);
        WatermarkImageUtils.showEditorDialog(this, "拼图表头", "空标题不导出；原图中的时间、水印不会重新生成。", input,
                new String[]{"使用标题", "隐藏表头", "取消"}, new Runnable[]{
                        () -> change(config -> {
                            config.title = input.getText().toString();
                            config.header = true;
                        }),
                        () -> change(config -> config.header = false),
                        null
                });
    }

    private void caption() {
        int position = index();
        if (position < 0) {
            toast("请先选择照片");
            return;
        }
        // The uuid is captured now, and the caption is written to the item with that uuid, so a
        // reordering before the dialog closes still hits the right photo.
        String uuid = selected;
        EditText input = input(edit.items.get(position).text, 300);
        WatermarkImageUtils.showEditorDialog(this, "照片 " + (position + 1) + " 的说明",
                "编号按当前顺序生成，说明随照片移动；空说明不导出占位。", input,
                new String[]{"完成", "取消"}, new Runnable[]{
                        () -> change(config -> {
                            for (CollageItem item : config.items) {
                                if (item.uuid.equals(uuid)) item.text = input.getText().toString();
                            }
                        }),
                        null
                });
    }

    private void sort() {
        // Needs at least two photos to sort.
        if (edit.items.size() < 2) return;
        // The dialog works on a local id list. Only "confirm" applies it through onOrderSorted, so
        // cancelling leaves the config as it was.
        ArrayList<String> order = new ArrayList<>();
        HashMap<String, CollageItem> byId = new HashMap<>();
        for (CollageItem item : edit.items) {
            order.add(item.uuid);
            byId.put(item.uuid, item);
        }
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // A one-element array lets the row lambdas call the rebuild that creates them; the up,
        // down and drop handlers each run it after reordering.
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> rebuildSortList(list, order, byId, rebuild);
        rebuild[0].run();
        WatermarkImageUtils.showEditorDialog(this, "拼图排序",
                "长按拖动到目标照片，或使用上移／下移。取消不改变原顺序。", list,
                new String[]{"确认顺序", "取消排序"}, new Runnable[]{() -> onOrderSorted(order), null});
    }

    /**
     * Redraws every row from the current order. Each row's label is its caption, or its payload
     * when the caption is empty.
     */
    void rebuildSortList(LinearLayout list, ArrayList<String> order, HashMap<String, CollageItem> byId, Runnable[] rebuild) {
        list.removeAllViews();
        for (int i = 0; i < order.size(); i++) {
            String uuid = order.get(i);
            CollageItem item = byId.get(uuid);
            LinearLayout row = row();
            ImageView icon = new ImageView(this);
            icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
            Glide.with(this).load(sourceFile(item)).override(dp(48), dp(48)).centerCrop().into(icon);
            row.addView(text((i + 1) + " · " + ((item.text.isEmpty()) ? item.payload : item.text), 13),
                    new LinearLayout.LayoutParams(0, -2, 1));
            View up = button("↑", () -> movePhotoUp(order, uuid, rebuild));
            View down = button("↓", () -> movePhotoDown(order, uuid, rebuild));
            up.setContentDescription("上移照片 " + (i + 1));
            down.setContentDescription("下移照片 " + (i + 1));
            row.addView(up, new LinearLayout.LayoutParams(dp(48), dp(48)));
            row.addView(down, new LinearLayout.LayoutParams(dp(48), dp(48)));
            // A long press starts a drag that carries the uuid; the drop target's listener
            // reorders the list.
            row.setOnLongClickListener(view -> onPhotoDragStart(uuid, view));
            row.setOnDragListener((target, event) -> onPhotoDragEvent(order, uuid, rebuild, target, event));
            list.addView(row);
        }
    }

    private void onReplaceClicked() {
        // Does nothing when no photo is selected.
        if (index() >= 0) replace.launch(new String[]{"image/*"});
    }

    private void onOpenAppSettings() {
        // Opens this app's system settings page, where a denied storage permission can be granted.
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
    }

    private void onDoneDialogDismissed(String result) {
        // Any value on the closed LiveData finishes the screen.
        finish();
    }

    private void onExportResultDismissed(StoredImage stored) {
        // Opens the exported image in WorkDetailActivity. A missing activity or a revoked uri
        // leads to a toast instead of a crash.
        try {
            startActivity(new Intent(this, WorkDetailActivity.class).putExtra("uri", stored.uri.toString()));
        } catch (ActivityNotFoundException | SecurityException error) {
            toast("没有可用查看器，或输出图片已删除");
        }
    }

    private void onExportFinished(StoredImage stored) {
        // Null is the cleared state. The value is reset to null before the dialog is shown, so a
        // redelivery after recreation does not show it twice.
        if (stored == null) return;
        model.exported.setValue(null);
        WatermarkImageUtils.showEditorDialog(this, "拼图已另存到相册",
                stored.width + "×" + stored.height + " · " + Formatter.formatShortFileSize(this, stored.bytes)
                        + " · " + stored.mime + "\n原照片和可编辑草稿保留。"
                        + (model.events.getValue() != null && model.events.getValue().message.contains("草稿同步失败")
                        ? "\n" + model.events.getValue().message : ""), null,
                new String[]{"查看拼图", "继续编辑"},
                new Runnable[]{() -> onExportResultDismissed(stored), null});
    }

    private void onHistoryLoaded(ArrayList<String[]> records) {
        // Results arriving without a pending request are ignored, and the flag is cleared so each
        // request opens the list only once.
        if (!historyRequested) return;
        historyRequested = false;
        if (records.isEmpty()) {
            toast("暂无相册拼图草稿");
            return;
        }
        // Each record holds the id at [0] and the label at [1]. One extra slot holds the cancel
        // entry, which has no action.
        String[] labels = new String[records.size() + 1];
        Runnable[] actions = new Runnable[labels.length];
        for (int i = 0; i < records.size(); i++) {
            String id = records.get(i)[0];
            labels[i] = records.get(i)[1];
            actions[i] = () -> {
                // Clearing lastRender forces a render of the restored draft. Setting loaded stops
                // onCreate from running its initial load after a later recreation.
                lastRender = "";
                model.loaded = true;
                model.perform(() -> model.restore(id), "草稿已恢复");
            };
        }
        labels[records.size()] = "取消";
        WatermarkImageUtils.showEditorDialog(this, "相册拼图草稿", "与首页拼拍草稿独立保存。", null,
                labels, actions);
    }

    private void onOrderSorted(ArrayList<String> order) {
        change(config -> applySortOrder(order, config));
    }

    /**
     * Reorders config.items in place to match the id list. Sizes must match and ids must be
     * unique: for three items, [a, b, b] gives a set of 2 and throws. An id that is not in the
     * config also throws.
     */
    static void applySortOrder(ArrayList<String> order, CollageConfig config) {
        if (order.size() != config.items.size() || new HashSet<>(order).size() != config.items.size()) {
            throw new IllegalArgumentException("排序记录无效");
        }
        HashMap<String, CollageItem> byId = new HashMap<>();
        for (CollageItem item : config.items) byId.put(item.uuid, item);
        ArrayList<CollageItem> reordered = new ArrayList<>();
        for (String uuid : order) {
            CollageItem item = byId.get(uuid);
            if (item == null) throw new IllegalArgumentException("排序照片已变化");
            reordered.add(item);
        }
        // The list is refilled in place rather than replaced, so it stays the same list object.
        config.items.clear();
        config.items.addAll(reordered);
    }

    private void remove() {
        int position = index();
        if (position < 0) return;
        // The uuid is fixed when the dialog opens; confirming removes that photo even if the
        // selection changes meanwhile.
        String uuid = selected;
        WatermarkImageUtils.showEditorDialog(this, "移除这张照片？",
                "只从当前拼图移除；原照片和已导出的拼图保留。", null,
                new String[]{"移除", "取消"}, new Runnable[]{() -> change(config ->
                        removePhotoFromEdit(uuid, config)), null});
    }

    private void equal(LinearLayout row, View view) {
        // Zero width with weight 1 gives each control in a row an equal share, 50 dp tall with 2
        // dp margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(50), 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        row.addView(view, params);
    }

    private Button button(String label, Runnable action) {
        AppCompatButton button = new AppCompatButton(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xffffffff);
        button.setTextSize(14);
        button.setMinHeight(dp(48));
        button.setBackgroundResource(R.drawable.tools_card);
        button.setBackgroundTintList(ColorStateList.valueOf(0xff30383d));
        // Clicks go through onButtonClicked, which drops them while busy.
        button.setOnClickListener(v -> onButtonClicked(action, v));
        return button;
    }

    void onButtonClicked(Runnable action, View view) {
        if (busy) return;
        action.run();
    }

    /**
     * Themed multi-line input, 2 to 5 lines, with a length filter of max characters.
     */
    private EditText input(String value, int max) {
        AppCompatEditText input = new AppCompatEditText(
                new ContextThemeWrapper(this, R.style.EditorInputTheme));
        input.setTextColor(0xffffffff);
        input.setTextSize(16);
        input.setMinLines(2);
        input.setMaxLines(5);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setBackgroundTintList(ColorStateList.valueOf(0xffffc541));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        input.setText(value);
        return input;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(0xffffffff);
        view.setTextSize(size);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    /**
     * Linear search for the selected uuid; returns -1 when there is no snapshot or no match.
     */
    int index() {
        if (edit != null) {
            for (int i = 0; i < edit.items.size(); i++) {
                if (edit.items.get(i).uuid.equals(selected)) return i;
            }
        }
        return -1;
    }

    private File sourceFile(CollageItem item) {
        // Each photo's copy lives at collageDir/draft/uuid/source.
        return new File(new File(new File(WorkDraft.collageDir(this), draft), item.uuid), "source");
    }

    /**
     * Converts dp to pixels, rounding to nearest. Example: density 2.75 and 70 dp give 192.5,
     * which rounds to 193 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }

    private void onBackClicked(View view) {
        back();
    }

    private void onDraftMenuClicked(View view) {
        draftMenu();
    }

    private void onAddPhotosClicked(View view) {
        addPhotos();
    }

    private void onExportClicked(View view) {
        exportOptions();
    }

    void back() {
        // Leaving is blocked while a task runs; the toast notes that photos and the draft are
        // kept.
        if (busy) {
            toast("请等待当前操作完成，照片和草稿会保留");
            return;
        }
        AlbumEvent state = model.events.getValue();
        // Unsaved changes offer save-and-return, keep editing (no action) or discard. A clean
        // state finishes at once.
        if (state != null && state.dirty) {
            WatermarkImageUtils.showEditorDialog(this, "保存拼图修改？",
                    "可保存草稿后继续编辑；放弃不会删除原图或相册输出。", null,
                    new String[]{"保存草稿并返回", "继续编辑", "放弃修改"},
                    new Runnable[]{() -> {
                        // saveDraft gets true on this back path, unlike the menu's plain save,
                        // which passes false.
                        model.perform(() -> model.saveDraft(true), "草稿已保存");
                    }, null, model::discardCurrent});
        } else {
            finish();
        }
    }

    private void draftMenu() {
        if (busy) return;
        // The three choices save the current draft (only once a snapshot exists), request the
        // draft history list, or cancel.
        WatermarkImageUtils.showEditorDialog(this, "相册拼图草稿", "照片私有副本和编辑参数独立保存，首页拼拍不受影响。", null,
                new String[]{"保存当前草稿", "打开其他草稿", "取消"},
                new Runnable[]{() -> {
                    if (edit != null) {
                        model.perform(() -> model.saveDraft(false), "草稿已保存");
                    }
                }, () -> {
                    // The flag is set before loadHistory is queued so that onHistoryLoaded accepts
                    // the list.
                    historyRequested = true;
                    model.executor.execute(model::loadHistory);
                }, null});
    }

    private void onPhotosPicked(List<Uri> uris) {
        // An empty selection, such as a cancelled picker, changes nothing.
        if (uris.isEmpty()) return;
        ArrayList<String> values = new ArrayList<>();
        for (Uri uri : uris) {
            // Each uri gets a persistable read grant before its string form is handed to the
            // model.
            grant(uri);
            values.add(uri.toString());
        }
        // Setting loaded stops onCreate from running its initial load after a later recreation.
        model.loaded = true;
        ArrayList<String> added = new ArrayList<>(values);
        model.perform(() -> model.addUris(added), "照片已添加；无法读取的项目可重选或移除");
    }

    private void addPhotos() {
        if (busy) return;
        // The 16-photo limit is checked before the picker opens.
        if (edit != null && edit.items.size() >= 16) {
            toast("最多 16 张，请先移除部分照片");
            return;
        }
        try {
            add.launch(new String[]{"image/*"});
        } catch (ActivityNotFoundException error) {
            toast("没有可用的系统选图器");
        }
    }

    private void onPhotoReplaced(Uri uri) {
        // Ignored when the picker is cancelled or no snapshot exists yet.
        if (uri == null || edit == null) return;
        grant(uri);
        int position = index();
        // The photo replaced is the one at the selected position when the picker returns.
        if (position >= 0) model.perform(() -> model.replace(position, uri), "照片已更换");
    }

    private void exportOptions() {
        if (busy || edit == null) return;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        for (int width : new int[]{1200, 2400, 3600}) {
            // Three widths times two formats gives six options plus cancel. At each width, the
            // format currently set comes first. Example: JPG with quality 90 lists "JPG 90% · 宽度
            // 1200 px" before "PNG · 宽度 1200 px".
            for (boolean png : edit.png ? new boolean[]{true, false} : new boolean[]{false, true}) {
                labels.add((png ? "PNG" : "JPG " + edit.quality + "%") + " · 宽度 " + width + " px");
                actions.add(() -> {
                    CollageConfig output = edit.copy();
                    output.width = width;
                    output.png = png;
                    // The option only applies width and format. pendingExport makes onStateChanged
                    // call exportReady once that apply finishes without a message.
                    pendingExport = true;
                    CollageConfig snapshot = output.copy();
                    model.perform(() -> model.apply(snapshot), "");
                });
            }
        }
        labels.add("取消");
        actions.add(null);
        WatermarkImageUtils.showEditorDialog(this, "导出拼图",
                "JPG／PNG 另存。长图或内存限制可能降低宽度，成功后显示实际尺寸。",
                null, labels.toArray(new String[0]), actions.toArray(new Runnable[0]));
    }

    private void exportReady() {
        // Android 9 (API 28) and below need WRITE_EXTERNAL_STORAGE to save. The request's answer
        // arrives in onStoragePermissionResult, which repeats the export call.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        model.perform(() -> model.export(), "拼图已另存，原照片保留");
    }

    private void onStoragePermissionResult(boolean granted) {
        if (granted) {
            model.perform(() -> model.export(), "拼图已另存，原照片保留");
            return;
        }
        // On denial the drafts and photos are kept, and the dialog offers the app settings page.
        WatermarkImageUtils.showEditorDialog(this, "保存拼图需要存储授权",
                "Android 9 及以下需要存储权限。草稿和照片已保留，可授权后再试。", null,
                new String[]{"前往设置", "继续编辑"}, new Runnable[]{this::onOpenAppSettings, null});
    }

    private void grant(Uri uri) {
        try {
            // Providers that do not offer persistable grants throw SecurityException; that is
            // ignored, and the uri is still passed on as picked.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
        }
    }

    private void onPreviewRendered(AlbumCollageResult result) {
        // Both views exist only after build, hence the null checks; the notice falls back to a
        // hint when the result has none.
        if (image != null) image.setImageBitmap(result.previewBitmap);
        if (notice != null) {
            notice.setText(result.notice.isEmpty()
                    ? "预览与导出共用排版；点击预览查看长图。" : result.notice);
        }
        bindFocus(result);
    }

    private void bindFocus(AlbumCollageResult result) {
        int position = index();
        // Binds only when the crop editor exists, a photo is selected, and the result was rendered
        // for that same photo, so a late render for a photo selected earlier is not shown.
        if (focus == null || position < 0 || !selected.equals(result.selectedId)) return;
        CollageItem current = edit.items.get(position);
        focus.bitmap = result.focusBitmap;
        focus.fill = edit.fill;
        focus.offsetX = current.x;
        focus.offsetY = current.y;
        // Each crop drag end writes the new offsets into the selected photo through change, which
        // queues a new snapshot and render.
        focus.cropListener = (x, y) -> change(config -> {
            int selectedPosition = index();
            if (selectedPosition >= 0) {
                config.items.get(selectedPosition).x = x;
                config.items.get(selectedPosition).y = y;
            }
        });
        focus.setImageBitmap(result.focusBitmap);
        focus.updateMatrix();
        focus.setEnabled(!busy);
    }

    static boolean matchesPhotoId(String id, CollageItem item) {
        return item.uuid.equals(id);
    }

    static void removePhotoFromEdit(String id, CollageConfig config) {
        // Removes every item whose uuid equals the id; if none match, the config is unchanged.
        config.items.removeIf(item -> matchesPhotoId(id, item));
    }

    static void movePhotoUp(ArrayList<String> order, String id, Runnable[] rebuild) {
        // Moves the id one place earlier. The first entry stays put, and an id not in the list
        // (index -1) is left alone.
        int index = order.indexOf(id);
        if (index > 0) {
            Collections.swap(order, index, index - 1);
            rebuild[0].run();
        }
    }

    static void movePhotoDown(ArrayList<String> order, String id, Runnable[] rebuild) {
        // Moves the id one place later; the last entry stays put.
        int index = order.indexOf(id);
        if (index < order.size() - 1) {
            Collections.swap(order, index, index + 1);
            rebuild[0].run();
        }
    }

    private static boolean onPhotoDragStart(String id, View view) {
        // The uuid is both the clip text and the local state, and the drop handler reads the local
        // state. Returning true consumes the long press.
        view.startDragAndDrop(ClipData.newPlainText("photo", id), new View.DragShadowBuilder(view), id, 0);
        return true;
    }

    static boolean onPhotoDragEvent(ArrayList<String> order, String id,
                                            Runnable[] rebuild, View view, DragEvent event) {
        // Only drags whose local state is a uuid in this list are accepted. Returning true for the
        // other actions keeps the row receiving the drag until the drop.
        if (!(event.getLocalState() instanceof String)
                || !order.contains((String) event.getLocalState())) return false;
        if (event.getAction() == DragEvent.ACTION_DROP) {
            String source = (String) event.getLocalState();
            // The source is removed and inserted at the target's former index, capped at the list
            // end. Example: in [a, b, c, d], dropping a on c gives index 2, [b, c, d] after
            // removal, then [b, c, a, d]. Dropping d on b gives [a, d, b, c].
            int targetIndex = order.indexOf(id);
            order.remove(source);
            order.add(Math.min(targetIndex, order.size()), source);
            rebuild[0].run();
        }
        return true;
    }

    // Entry points for the listener, observer and task classes of this package.

    static void onDraftRestored(AlbumCollageActivity activity, String id) {
        // Same steps as a history entry: clear the render signature, mark loaded, then restore the
        // id.
        activity.lastRender = "";
        activity.model.loaded = true;
        activity.model.perform(() -> activity.model.restore(id), "草稿已恢复");
    }

    static void onPhotoRemoveRequested(AlbumCollageActivity activity, String uuid) {
        activity.change(config -> removePhotoFromEdit(uuid, config));
    }

    static void onSaveClick(AlbumCollageActivity activity, View view) { activity.onBackClicked(view); }

    static void onThemeClick(AlbumCollageActivity activity, View view) { activity.onDraftMenuClicked(view); }

    static void onModeClick(AlbumCollageActivity activity, View view) { activity.onExportClicked(view); }

    static void onShareClick(AlbumCollageActivity activity, View view) { activity.onPreviewClicked(view); }

    static void onPickPhotosClick(AlbumCollageActivity activity, View view) { activity.onAddPhotosClicked(view); }

    /**
     * These config helpers set one field each: numbering flips, clearCrop sets fill to true,
     * clearFillFormat sets fill to false, and hideHeader sets header to false.
     */
    static void toggleNumbering(CollageConfig config) { config.numbering = !config.numbering; }

    static void clearCrop(CollageConfig config) { config.fill = true; }

    static void clearFillFormat(CollageConfig config) { config.fill = false; }

    static void hideHeader(CollageConfig config) { config.header = false; }

    static void onAlbumEvent(AlbumCollageActivity activity, AlbumEvent event) { activity.onStateChanged(event); }

    static void onCollageResult(AlbumCollageActivity activity, AlbumCollageResult result) { activity.onPreviewRendered(result); }

    static void onStatusMessage(AlbumCollageActivity activity, String result) { activity.onDoneDialogDismissed(result); }

    static void onStoredImage(AlbumCollageActivity activity, StoredImage stored) { activity.onExportFinished(stored); }

    static void onPhotoList(AlbumCollageActivity activity, ArrayList<String[]> records) { activity.onHistoryLoaded(records); }

    static void onExportOptionChosen(AlbumCollageActivity activity, int width, boolean png) {
        // Same steps as an exportOptions entry: apply the width and format on a copy and set
        // pendingExport so the export follows the next idle event.
        CollageConfig output = activity.edit.copy();
        output.width = width;
        output.png = png;
        activity.pendingExport = true;
        CollageConfig snapshot = output.copy();
        activity.model.perform(() -> activity.model.apply(snapshot), "");
    }

    static void onExportReady(AlbumCollageActivity activity) { activity.exportReady(); }

    static void onHeaderToggled(AlbumCollageActivity activity) { activity.header(); }

    static void onReplaceClicked(AlbumCollageActivity activity) { activity.onReplaceClicked(); }

    /**
     * Toggles numbering through change, so it is ignored while busy.
     */
    static void onLayoutTypeSelected(AlbumCollageActivity activity) { activity.change(AlbumCollageActivity::toggleNumbering); }

    static void onRemoveClicked(AlbumCollageActivity activity) { activity.remove(); }

    static void onBorderlessSelected(AlbumCollageActivity activity) { activity.change(AlbumCollageActivity::hideHeader); }

    static void onFillClicked(AlbumCollageActivity activity) { activity.change(AlbumCollageActivity::clearCrop); }

    static void onCaptionClicked(AlbumCollageActivity activity) { activity.caption(); }

    static void onDraftSaveRequested(AlbumCollageActivity activity) {
        if (activity.edit != null) activity.model.perform(() -> activity.model.saveDraft(false), "草稿已保存");
    }

    static void onFillFormatSelected(AlbumCollageActivity activity) { activity.change(AlbumCollageActivity::clearFillFormat); }

    /**
     * Recentres the selected photo's crop; index() is read inside the action, on the copied
     * config.
     */
    static void onDefaultsRestored(AlbumCollageActivity activity) {
        activity.change(config -> {
            config.items.get(activity.index()).x = .5f;
            config.items.get(activity.index()).y = .5f;
        });
    }

    static void onSortClicked(AlbumCollageActivity activity) { activity.sort(); }

    static void onDraftHistoryRequested(AlbumCollageActivity activity) {
        activity.historyRequested = true;
        activity.model.executor.execute(activity.model::loadHistory);
    }

    static void onOpenAppSettings(AlbumCollageActivity activity) { activity.onOpenAppSettings(); }

    /**
     * Saves with true, as the back dialog's save-and-return option does.
     */
    static void onBackDraftSaved(AlbumCollageActivity activity) {
        activity.model.perform(() -> activity.model.saveDraft(true), "草稿已保存");
    }

    /**
     * Sets the column count from the caller through change.
     */
    static void refreshAlbumForRotation(AlbumCollageActivity activity, int columns) { activity.change(config -> config.columns = columns); }

    static void refreshAlbum(AlbumCollageActivity activity, int background) { activity.change(config -> config.background = background); }

    static void onPhotosPicked(AlbumCollageActivity activity, List<Uri> uris) { activity.onPhotosPicked(uris); }

    static void onPhotoReplaced(AlbumCollageActivity activity, Uri uri) { activity.onPhotoReplaced(uri); }

    static void onStoragePermissionResult(AlbumCollageActivity activity, Boolean granted) { activity.onStoragePermissionResult(granted); }

    /**
     * Stores the input's text as the title and turns the header on, as the header dialog's first
     * button does.
     */
    static void onEditTextReady(AlbumCollageActivity activity, EditText input) {
        activity.change(config -> {
            config.title = input.getText().toString();
            config.header = true;
        });
    }

    /**
     * Hands the id list to onOrderSorted, which validates it in applySortOrder before reordering.
     */
    static void onItemsLoaded(AlbumCollageActivity activity, ArrayList<String> order) { activity.onOrderSorted(order); }

    /**
     * Opens the exported image, as the export dialog's first button does.
     */
    static void onCollageResult(AlbumCollageActivity activity, StoredImage stored) { activity.onExportResultDismissed(stored); }
}
