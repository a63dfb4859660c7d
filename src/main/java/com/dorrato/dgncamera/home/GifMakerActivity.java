/*
 * Runs a screen for building an animated GIF from picked photos, editing each frame's duration,
 * order, speed and loop count, previewing the result and exporting it. Edits never touch the shown
 * GifConfig directly: each change copies it, mutates the copy and hands it to a model task, and
 * the screen redraws only when the model publishes a new GifMakerState. Preview files, export
 * results, finish requests and draft lists come back through other LiveData fields. The busy flag
 * from the latest state gates nearly every action. Drafts are addressed by a name kept in draft,
 * and frame sources live under that draft's folder.
 */
package com.dorrato.dgncamera.home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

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

public final class GifMakerActivity extends AdPageActivity {
    private GifMakerModel model;
    private LinearLayout panel;
    private ImageView preview;
    /**
     * Last config published by the model; stays null until the first state carrying one arrives,
     * and most actions return early while it is null.
     */
    private GifConfig edit;
    private String draft = "";
    /**
     * Uuid of the selected frame, not an index, so the selection follows the frame when the order
     * changes.
     */
    String selected = "";
    /**
     * Key of the last rendered panel, as config JSON plus '/' plus selection; build() reruns only
     * when this key changes.
     */
    String built = "";
    /**
     * Config JSON of the GIF shown in the preview; empty means the selected frame's still image is
     * shown instead.
     */
    private String previewKey = "";
    boolean busy;
    /**
     * Set only by requestHistory(), so a draft list that the LiveData redelivers on its own does
     * not pop up a dialog.
     */
    private boolean historyRequested;

    /**
     * Result launchers must be registered before the activity starts, which is why they are
     * created as field initializers.
     */
    private final ActivityResultLauncher<String[]> add =
        registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), this::onUrisPicked);
    private final ActivityResultLauncher<String[]> replace =
        registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onReplaceUri);
    private final ActivityResultLauncher<String> storage =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onStoragePermission);

    /**
     * The preview-failure listener runs in an anonymous class and reaches the activity through
     * these static helpers.
     */
    public static void clearPreviewKey(GifMakerActivity activity) { activity.previewKey = ""; }
    public static void handleBack(GifMakerActivity activity) { activity.back(); }
    public static String formatSeconds(GifMakerActivity activity, int ms) { return activity.seconds(ms); }
    public static void showPreviewFailed(GifMakerActivity activity) { activity.toast("GIF 预览加载失败，可重新预览；草稿保留"); }

    @Override public String adPageKey() { return AdStrategyParser.toPageKey(GifMakerActivity.class.getName()); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_gif_maker);
        panel = findViewById(R.id.gif_panel);
        preview = findViewById(R.id.gif_preview);
        // Edge-to-edge layout; applyInsets then pads the root so content clears the system bars
        // and cutout.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View root = findViewById(R.id.gif_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, GifMakerActivity::applyInsets);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(false);
        // On a fresh start the draft name comes from the intent, which can yield null when the
        // extra is missing; after recreation it comes from saved state.
        draft = state == null ? getIntent().getStringExtra("draft") : state.getString("draft", "");
        if (state != null) selected = state.getString("selected", "");
        // The ViewModel outlives recreation, so its loaded flag keeps the initial draft load from
        // running again after rotation.
        model = new ViewModelProvider(this).get(GifMakerModel.class);
        findViewById(R.id.gif_back).setOnClickListener(v -> back());
        findViewById(R.id.gif_drafts).setOnClickListener(v -> draftMenu());
        findViewById(R.id.gif_add).setOnClickListener(v -> addPhotos());
        findViewById(R.id.gif_play).setOnClickListener(v -> {
            if (!busy) model.runTask(new GifMakerAction(model, 4), "GIF 预览已生成");
        });
        preview.setOnClickListener(v -> {
            if (!busy && valid()) model.runTask(new GifMakerAction(model, 4), "GIF 预览已生成");
        });
        findViewById(R.id.gif_export).setOnClickListener(v -> exportGif());
        getOnBackPressedDispatcher().addCallback(this, new AdBackPressedCallback(this, 2));
        model.entry.observe(this, this::applyState);
        model.status.observe(this, this::onPreviewLoaded);
        model.history.observe(this, this::onFinishRequest);
        model.exported.observe(this, this::onExportDone);
        model.previewReady.observe(this, this::onHistoryLoaded);
        List<String> uris = getIntent().getStringArrayListExtra("uris");
        // Loads unless the screen was opened only to pick from history with no draft given; in
        // that case the draft-list dialog drives the first load.
        if (!getIntent().getBooleanExtra("history", false) || (draft != null && !draft.isEmpty())) {
            if (uris == null) uris = Collections.emptyList();
            if (!model.loaded) {
                model.loaded = true;
                model.runTask(new DraftWorker(1, draft, model, new ArrayList<>(uris)), "");
            }
        }
        // Asked only on first creation, so rotation does not reopen the history dialog.
        if (state == null && getIntent().getBooleanExtra("history", false)) requestHistory();
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString("draft", draft);
        out.putString("selected", selected);
    }

    @Override public void onStop() {
        // Stops the animation while the screen is hidden; a still image needs nothing.
        if (preview.getDrawable() instanceof GifDrawable) ((GifDrawable) preview.getDrawable()).stop();
        super.onStop();
    }

    private void applyState(GifMakerState state) {
        busy = state.busy;
        String status = state.status;
        if (state.edit != null) {
            edit = state.edit;
            draft = state.draft;
            // If the selected uuid vanished (frame removed, draft switched), selection falls back
            // to the first frame, or to empty for no frames.
            if (index() < 0) selected = edit.items.isEmpty() ? "" : edit.items.get(0).uuid;
            // A GIF rendered for an older config is dropped, so the preview never shows output
            // that no longer matches the settings.
            if (!previewKey.isEmpty() && !previewKey.equals(edit.toJsonString())) {
                Glide.with(this).clear(preview);
                preview.setImageDrawable(null);
                previewKey = "";
            }
            String key = edit.toJsonString() + '/' + selected;
            if (!key.equals(built)) { built = key; build(); }
        }
        findViewById(R.id.gif_add).setEnabled(!busy);
        findViewById(R.id.gif_drafts).setEnabled(!busy);
        findViewById(R.id.gif_play).setEnabled(!busy && valid());
        findViewById(R.id.gif_export).setEnabled(!busy && valid());
        // Recursively disables every control in the panel while a task runs; the buttons also
        // check busy on click.
        enable(panel, !busy);
        ((Button) findViewById(R.id.gif_play)).setText(busy ? "正在处理…" : "预览GIF");
        ((TextView) findViewById(R.id.gif_status)).setText(status.isEmpty() ? "最多30帧 · 长边不超过720px · 原图保留" : status);
        // Status is toasted only once a task is done, so in-progress messages appear in the status
        // line only.
        if (!busy && !status.isEmpty()) toast(status);
    }

    private void onPreviewLoaded(FileEntry entry) {
        GifConfig edit = this.edit;
        // Ignores preview files built for an outdated config; the label must equal the current
        // config JSON.
        if (edit != null && entry.label.equals(edit.toJsonString())) {
            // Setting previewKey before the load stops build() from replacing the GIF with the
            // selected frame's still image.
            previewKey = entry.label;
            loadPreview(entry);
        }
    }

    private void onFinishRequest(Boolean finished) { finish(); }

    private void onExportDone(MediaItemRecord result) {
        if (result == null) return;
        // Resetting to null keeps a new observer, for example after recreation, from receiving the
        // same result and opening the result page twice.
        model.exported.setValue(null);
        try {
            startActivity(new Intent(this, GifResultActivity.class).putExtra("export", result.uri.toString())
                .putExtra("draft_warning", model.entry.getValue() != null && model.entry.getValue().status.contains("草稿同步失败")
                    ? model.entry.getValue().status : ""));
        } catch (Exception e) {
            toast("GIF 已保存，结果页面暂时无法打开");
        }
    }

    private void onUrisPicked(List<Uri> uris) {
        // The multi-document picker returns an empty list when the user cancels.
        if (uris.isEmpty()) return;
        ArrayList<String> values = new ArrayList<>();
        for (Uri uri : uris) {
            // Each URI gets a persistable read grant so frames can be reread later; refusal is
            // swallowed in grant().
            grant(uri);
            values.add(uri.toString());
        }
        model.loaded = true;
        model.runTask(new BackgroundTaskRunner(model, new ArrayList<>(values), 4), "照片已添加；无法读取的帧可重选或移除");
    }

    private void onReplaceUri(Uri uri) {
        // A null URI means the picker was cancelled; a replacement also needs a selected frame.
        if (uri != null && index() >= 0) {
            grant(uri);
            // The position is taken when the picker returns, so it refers to the frame selected at
            // that moment.
            int position = index();
            model.runTask(new ImportTask(model, position, uri, 1), "照片已更换，帧时长保留");
        }
    }

    private void onStoragePermission(Boolean granted) {
        if (granted) {
            model.runTask(new GifMakerAction(model, 3), "GIF 已另存，原照片保留");
            return;
        }
        // On denial the draft stays; the dialog offers the app's system settings page or a return
        // to editing.
        WatermarkImageUtils.showEditorDialog(this, "保存 GIF 需要存储授权", "Android 9 及以下需要存储权限。草稿保留，可授权后重试。", null,
            new String[]{"前往设置", "继续编辑"},
            new Runnable[]{this::openAppSettings, null});
    }

    private void openAppSettings() {
        startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
    }

    private void back() {
        // Leaving is blocked while a task runs so it is not cut off midway.
        if (busy) {
            toast("正在处理，请等待完成；草稿保留");
            return;
        }
        GifMakerState value = model.entry.getValue();
        // Unsaved changes prompt a three-way choice; an unmodified or missing state finishes at
        // once.
        if (value != null && value.modified) {
            WatermarkImageUtils.showEditorDialog(this, "保存 GIF 修改？", "放弃修改不会删除原照片或已导出的 GIF。", null,
                new String[]{"保存草稿并返回", "继续编辑", "放弃修改"},
                new Runnable[]{this::saveBeforeLeaving, null, new GifDraftLoader(model, 0)});
            return;
        }
        finish();
    }

    private void saveBeforeLeaving() {
        model.runTask(new ModelNotifyTask(model, true, 1), "GIF 草稿已保存");
    }

    /**
     * Export and preview need at least two frames and no frame carrying a note, which is the
     * import-error text shown in red under that frame.
     */
    private boolean valid() { return edit != null && edit.items.size() >= 2 && edit.items.stream().allMatch(i -> i.note.isEmpty()); }
    private int index() {
        if (edit != null) for (int i = 0; i < edit.items.size(); i++) if (edit.items.get(i).uuid.equals(selected)) return i;
        return -1;
    }

    void build() {
        panel.removeAllViews();
        // When no GIF preview is active, the preview shows the selected frame's source image.
        if (previewKey.isEmpty()) {
            Glide.with(this).clear(preview);
            preview.setImageDrawable(null);
            if (index() >= 0) {
                Glide.with(this).load(source(edit.items.get(index()))).fitCenter().into(preview);
            }
        }
        ((TextView) findViewById(R.id.gif_summary)).setText(edit.items.size() + " 帧 · 每轮 " + seconds(edit.items.stream().mapToInt(edit::frameDuration).sum()) + " 秒 · " + (edit.loops == 0 ? "无限循环" : edit.loops == 1 ? "播放一次" : "播放3次") + "\n完整显示，首帧决定画布比例；修改后点击预览。");
        panel.addView(text("帧顺序 · 点选照片，设置每帧时长", 18));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        LinearLayout row = row();
        scroll.addView(row);
        for (int i = 0; i < edit.items.size(); i++) {
            GifFrame item = edit.items.get(i);
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(4), dp(4), dp(4), dp(4));
            // Gold background marks the selected card; others use the dark card color.
            card.setBackgroundColor(item.uuid.equals(selected) ? 0xFFFFC541 : 0xFF242B2F);
            ImageView view = new ImageView(this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(view, new LinearLayout.LayoutParams(dp(82), dp(82)));
            Glide.with(this).load(source(item)).override(dp(82), dp(82)).centerCrop().into(view);
            // maxSize holds the frame's base duration in milliseconds; 1500 shows as "1.50秒".
            TextView label = text(i + 1 + " · " + seconds(item.maxSize) + "秒", 12);
            if (item.uuid.equals(selected)) label.setTextColor(0xFF15191C);
            card.addView(label);
            card.setContentDescription("选择帧 " + (i + 1));
            card.setOnClickListener(clicked -> {
                if (!busy) {
                    selected = item.uuid;
                    // Clearing built makes the next published state rebuild the panel even if its
                    // key matches the key from before this click.
                    built = "";
                    build();
                }
            });
            row.addView(card);
        }
        panel.addView(scroll);
        int current = index();
        if (current >= 0) {
            GifFrame item = edit.items.get(current);
            panel.addView(text("第 " + (current + 1) + " 帧 · " + item.path, 14));
            panel.addView(button("每帧时长 · " + seconds(item.maxSize) + "秒", this::timing));
            if (!item.note.isEmpty()) {
                TextView err = text(item.note, 14);
                err.setTextColor(0xFFFF7777);
                panel.addView(err);
                // Shown beside an import error so the user can retry the unfinished import.
                panel.addView(button("重试未完成的导入", new GifDraftLoader(model, 1)));
            }
        }
        LinearLayout actions = row();
        equal(actions, button("排序", this::sort));
        equal(actions, button("替换", this::replacePhoto));
        equal(actions, button("移除", this::remove));
        panel.addView(actions);
        panel.addView(text("播放速度", 18));
        LinearLayout speeds = row();
        final int[] sp = {50, 100, 150, 200};
        // Speed is a percent: 50 shows "0.5×" and 200 shows "2.0×"; Locale.ROOT keeps the dot as
        // the decimal separator.
        for (int v : sp) equal(speeds, button((edit.speed == v ? "✓ " : "") + String.format(Locale.ROOT, "%.1f×", v / 100f), () -> changeSpeed(v)));
        panel.addView(speeds);
        panel.addView(text("循环播放", 18));
        LinearLayout loops = row();
        // Option values pair with the labels below by index: 1 is once, 0 is infinite, 3 is three
        // times.
        final int[] lv = {1, 0, 3};
        final String[] ls = {"关闭（一次）", "无限", "3次"};
        for (int i = 0; i < lv.length; i++) {
            int loop = lv[i];
            equal(loops, button((edit.loops == loop ? "✓ " : "") + ls[i], () -> setLoopOption(loop)));
        }
        panel.addView(loops);
        panel.addView(text("时长按速度换算为 GIF 的 10 毫秒单位；预览和导出使用同一文件。", 12));
    }

    private void replacePhoto() {
        if (index() >= 0) {
            try {
                replace.launch(new String[]{"image/*"});
            } catch (ActivityNotFoundException e) {
                toast("没有可用选图器");
            }
        }
    }

    private Button button(String text, Runnable action) {
        Button b = new AppCompatButton(this);
        b.setText(text);
        b.setTextSize(14);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundResource(R.drawable.tools_card);
        b.setBackgroundTintList(ColorStateList.valueOf(0xFF30383D));
        // Every dynamic button ignores clicks while a task runs, even if it was not yet disabled.
        b.setOnClickListener(v -> {
            if (!busy) action.run();
        });
        return b;
    }

    private void setLoopOption(int loops) { change(next -> next.loops = loops); }
    private void changeSpeed(int speed) { change(next -> next.speed = speed); }
    /**
     * Applies a mutation to a copy of the current config and sends a further copy to a model task;
     * the screen updates only when the task publishes new state.
     */
    private void change(Consumer<GifConfig> action) {
        if (busy || edit == null) return;
        // The shown config is left untouched, so a failed task leaves the UI on the last published
        // state.
        GifConfig next = edit.copy();
        action.accept(next);
        GifConfig snapshot = next.copy();
        model.runTask(new BackgroundTaskRunner(model, snapshot, 3), "");
    }

    private void saveDraft() {
        if (edit != null) model.runTask(new ModelNotifyTask(model, false, 1), "GIF 草稿已保存");
    }

    /**
     * Converts dp to pixels by rounding; at density 2.75, dp(82) is round(225.5) = 226.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void draftMenu() {
        if (busy) return;
        WatermarkImageUtils.showEditorDialog(this, "GIF 草稿", "私有照片副本和播放参数自动恢复。", null,
            new String[]{"保存当前草稿", "打开其他草稿", "取消"},
            new Runnable[]{this::saveDraft, this::requestHistory, null});
    }

    /**
     * Not every provider grants persistable permissions; on SecurityException the temporary grant
     * from the picker is all the app has.
     */
    private void grant(Uri uri) { try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {} }

    private void restoreDraft(String name) {
        model.loaded = true;
        model.runTask(new BackgroundTaskRunner(model, name, 5), "GIF 草稿已恢复");
    }

    private void requestHistory() {
        historyRequested = true;
        // Goes straight to the executor; the list comes back through previewReady and
        // onHistoryLoaded.
        model.executor.execute(new GifDraftLoader(model, 4));
    }

    private void onHistoryLoaded(ArrayList<String[]> values) {
        if (!historyRequested) return;
        historyRequested = false;
        // Each entry is a pair of draft id and display name; an extra Cancel entry with a null
        // action closes the list.
        if (values.isEmpty()) { toast("暂无 GIF 草稿，可添加图片新建"); return; }
        String[] names = new String[values.size() + 1];
        Runnable[] actions = new Runnable[names.length];
        for (int i = 0; i < values.size(); i++) {
            String id = values.get(i)[0];
            names[i] = values.get(i)[1];
            // Captures the id per entry, so each row restores its own draft.
            actions[i] = () -> restoreDraft(id);
        }
        names[values.size()] = "取消";
        WatermarkImageUtils.showEditorDialog(this, "GIF 草稿", "帧顺序、时长、速度和循环设置均保留。", null, names, actions);
    }

    private void exportGif() {
        if (busy || !valid()) return;
        // API 28 and below need the write-storage permission to save to shared storage; later
        // versions skip the request.
        if (Build.VERSION.SDK_INT <= 28 && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // Same task the permission callback starts once access is granted.
        model.runTask(new GifMakerAction(model, 3), "GIF 已另存，原照片保留");
    }

    private void addPhotos() {
        if (busy) return;
        // The 30-frame cap is checked only before the picker opens.
        if (edit != null && edit.items.size() >= 30) { toast("GIF 最多30帧，请先移除部分照片"); return; }
        try { add.launch(new String[]{"image/*"}); } catch (ActivityNotFoundException e) { toast("没有可用选图器"); }
    }

    private void equal(LinearLayout row, View child) {
        // Zero width with weight 1 shares the row's width evenly among children.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        row.addView(child, params);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(0xFFFFFFFF);
        view.setPadding(0, dp(8), 0, dp(8));
        return view;
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        return row;
    }

    /**
     * Frame sources are stored under gifDir/draft/uuid/source, so they depend on the current draft
     * name.
     */
    private File source(GifFrame item) { return new File(new File(new File(WorkDraft.gifDir(this), draft), item.uuid), "source"); }
    /**
     * Milliseconds to seconds with two decimals: 1500 gives "1.50", 100 gives "0.10".
     */
    private String seconds(int ms) { return String.format(Locale.ROOT, "%.2f", ms / 1000f); }

    private void timing() {
        int position = index();
        if (position < 0) return;
        // The frame is found by uuid when applied, so the dialog still targets the same frame if
        // the order changes meanwhile.
        String uuid = selected;
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView label = text("基础时长 " + seconds(edit.items.get(position).maxSize) + " 秒", 18);
        body.addView(label);
        SeekBar bar = new SeekBar(this);
        // Progress 0..49 maps to 100..5000 ms in 100 ms steps; setProgress inverts this, so 1500
        // ms gives 14.
        bar.setMax(49);
        bar.setProgress(edit.items.get(position).maxSize / 100 - 1);
        bar.setContentDescription("每帧基础时长，100毫秒到5秒");
        bar.setProgressTintList(ColorStateList.valueOf(0xFFFFC541));
        bar.setThumbTintList(ColorStateList.valueOf(0xFFFFC541));
        body.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        bar.setOnSeekBarChangeListener(new ProgressLabelListener(this, label, 0));
        WatermarkImageUtils.showEditorDialog(this, "第 " + (position + 1) + " 帧时长", "100毫秒～5秒，随照片排序；实际播放时长还受速度影响。", body,
            new String[]{"应用时长", "取消"},
            new Runnable[]{() -> applyTiming(uuid, bar), null});
    }

    /**
     * Writes the slider value onto the frame with the given uuid, in a copy of the config.
     */
    void applyTiming(String uuid, SeekBar bar) {
        change(next -> {
            for (GifFrame item : next.items) {
                // Progress p becomes (p + 1) * 100 ms: 0 gives 100 and 49 gives 5000.
                if (item.uuid.equals(uuid)) item.maxSize = (bar.getProgress() + 1) * 100;
            }
        });
    }

    private void sort() {
        if (edit == null || edit.items.size() < 2) return;
        // The dialog edits only this local uuid list; the config changes only when the user
        // confirms.
        ArrayList<String> order = new ArrayList<>();
        HashMap<String, GifFrame> byId = new HashMap<>();
        for (GifFrame item : edit.items) { order.add(item.uuid); byId.put(item.uuid, item); }
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // A one-element array lets the render lambda refer to itself, so row buttons and drops can
        // redraw the list.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> renderSortList(body, order, byId, refresh);
        refresh[0].run();
        WatermarkImageUtils.showEditorDialog(this, "GIF 帧排序", "长按拖动，或使用上下按钮；每帧时长随照片移动。", body,
            new String[]{"确认顺序", "取消排序"},
            new Runnable[]{() -> applySort(order), null});
    }

    /**
     * Rebuilds every row from order; byId supplies each uuid's frame for the thumbnail, duration
     * and path.
     */
    void renderSortList(LinearLayout body, java.util.ArrayList<String> order, java.util.HashMap<String, GifFrame> byId, Runnable[] refresh) {
        body.removeAllViews();
        for (int i = 0; i < order.size(); i++) {
            String uuid = order.get(i);
            GifFrame item = byId.get(uuid);
            LinearLayout row = row();
            ImageView image = new ImageView(this);
            row.addView(image, new LinearLayout.LayoutParams(dp(44), dp(44)));
            Glide.with(this).load(source(item)).override(dp(44), dp(44)).centerCrop().into(image);
            TextView text = text((i + 1) + " · " + seconds(item.maxSize) + "秒 · " + item.path, 12);
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button up = button("↑", () -> moveFrameUp(order, uuid, refresh));
            Button down = button("↓", () -> moveFrameDown(order, uuid, refresh));
            up.setContentDescription("上移帧 " + (i + 1));
            down.setContentDescription("下移帧 " + (i + 1));
            row.addView(up, new LinearLayout.LayoutParams(dp(48), dp(48)));
            row.addView(down, new LinearLayout.LayoutParams(dp(48), dp(48)));
            // Long press starts a drag that carries the row's uuid as local state.
            row.setOnLongClickListener(v -> startFrameDrag(uuid, v));
            row.setOnDragListener((v, event) -> dropFrame(order, uuid, refresh, v, event));
            body.addView(row);
        }
    }

    private void applySort(ArrayList<String> order) {
        change(next -> replaceFrames(order, next));
    }

    static void replaceFrames(ArrayList<String> order, GifConfig next) {
        // The order must hold as many distinct ids as there are frames; for items [A,B], the order
        // [A,A] gives a set of size 1 and throws.
        if (order.size() != next.items.size() || new HashSet<>(order).size() != next.items.size()) throw new IllegalArgumentException("帧顺序无效");
        HashMap<String, GifFrame> byId = new HashMap<>();
        for (GifFrame item : next.items) byId.put(item.uuid, item);
        ArrayList<GifFrame> sorted = new ArrayList<>();
        // The same frame objects are reinserted in the new order, so each duration moves with its
        // photo.
        for (String uuid : order) {
            GifFrame item = byId.get(uuid);
            // An id absent from the current frames means the frames changed since the dialog
            // opened.
            if (item == null) throw new IllegalArgumentException("帧已变化");
            sorted.add(item);
        }
        next.items.clear();
        next.items.addAll(sorted);
    }

    private void remove() {
        if (index() < 0) return;
        // The uuid is captured now, so confirming removes the frame selected when the dialog
        // opened.
        String uuid = selected;
        WatermarkImageUtils.showEditorDialog(this, "移除这一帧？", "仅从当前 GIF 移除，原照片和已保存 GIF 保留。", null,
            new String[]{"移除帧", "取消"},
            new Runnable[]{() -> removeFrame(uuid), null});
    }

    private void removeFrame(String uuid) {
        change(config -> config.items.removeIf(item -> item.uuid.equals(uuid)));
    }

    private void loadPreview(FileEntry entry) {
        // Skipping the memory cache makes each load decode the file rather than reuse an earlier
        // in-memory copy.
        Glide.with(this).asGif().load(entry.file).skipMemoryCache(true).listener(new RequestListener<GifDrawable>() {
            @Override public boolean onLoadFailed(GlideException e, Object m, Target<GifDrawable> t, boolean first) {
                // Clearing the key on failure lets the next build() fall back to the selected
                // frame's still image.
                clearPreviewKey(GifMakerActivity.this);
                showPreviewFailed(GifMakerActivity.this);
                // Returning false lets the library apply its usual failure handling to the target
                // as well.
                return false;
            }
            @Override public boolean onResourceReady(GifDrawable r, Object m, Target<GifDrawable> t, DataSource d, boolean first) { return false; }
        }).into(preview);
    }

    private static boolean startFrameDrag(String b, View f) {
        // The uuid travels as local state so dropFrame can tell frames from this list apart from
        // other drags.
        f.startDragAndDrop(ClipData.newPlainText("gif-frame", b), new View.DragShadowBuilder(f), b, 0);
        return true;
    }

    // Accepts only frames dragged from this list; a drop moves the dragged frame to the target's position.
    private static boolean dropFrame(ArrayList<String> order, String uuid, Runnable[] refresh, View view, DragEvent event) {
        if (event.getLocalState() instanceof String && order.contains(event.getLocalState())) {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                String dragged = (String) event.getLocalState();
                // The target index is read before removal. Dragging A onto C in [A,B,C]: target 2,
                // removal leaves [B,C], insert at 2 gives [B,C,A]. Dragging C onto A: target 0,
                // giving [C,A,B].
                int target = order.indexOf(uuid);
                order.remove(dragged);
                // Clamping keeps the insert index within the shortened list.
                order.add(Math.min(target, order.size()), dragged);
                refresh[0].run();
            }
            // Returning true for every accepted event keeps receiving the drag so the drop
            // arrives.
            return true;
        }
        return false;
    }

    static WindowInsetsCompat applyInsets(View v, WindowInsetsCompat i) { Insets in = i.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()); v.setPadding(in.left, in.top, in.right, in.bottom); return i; }

    /**
     * Applies the flag to the view and, recursively, to all of its descendants.
     */
    private void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) enable(((ViewGroup) view).getChildAt(i), enabled);
    }
    private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

    static void moveFrameUp(ArrayList<String> b, String f, Runnable[] k) {
        int i = b.indexOf(f);
        // Swaps with the previous uuid and redraws; the first entry stays put.
        if (i > 0) { Collections.swap(b, i, i - 1); k[0].run(); }
    }

    static void moveFrameDown(ArrayList<String> b, String f, Runnable[] k) {
        int i = b.indexOf(f);
        // Swaps with the next uuid and redraws; the last entry stays put.
        if (i < b.size() - 1) { Collections.swap(b, i, i + 1); k[0].run(); }
    }


    // The maker's lambda classes (GifMakerRunnable, GifMakerTask(2), GifMakerObserver,
    // GifMakerResultCallback, GifMakerClickListener, ConsumerAction, FilterPredicate, ValueSetter,
    // AlbumDragListener, AlbumCollageResultAction) reach the screen through these.
    static void openAppSettings(GifMakerActivity a) { a.openAppSettings(); }
    static void saveDraft(GifMakerActivity a) { a.saveDraft(); }
    static void requestHistory(GifMakerActivity a) { a.requestHistory(); }
    static void saveDraftAndExit(GifMakerActivity a) { a.saveBeforeLeaving(); }
    static void onTimingClick(GifMakerActivity a) { a.timing(); }
    static void onSortClick(GifMakerActivity a) { a.sort(); }
    static void runDeferredAction(GifMakerActivity a) { a.replacePhoto(); }
    static void onRemoveClick(GifMakerActivity a) { a.remove(); }
    static void setLoopCount(GifMakerActivity a, int loops) { a.setLoopOption(loops); }
    static void selectDuration(GifMakerActivity a, int speed) { a.changeSpeed(speed); }
    static void onResultString(GifMakerActivity a, String name) { a.restoreDraft(name); }
    static void onStatusString(GifMakerActivity a, String uuid) { a.removeFrame(uuid); }
    static void onStateChanged(GifMakerActivity a, GifMakerState state) { a.applyState(state); }
    static void onListChanged(GifMakerActivity a, ArrayList values) { a.onHistoryLoaded(values); }
    static void onEntryChanged(GifMakerActivity a, FileEntry entry) { a.onPreviewLoaded(entry); }
    static void onFrameChanged(GifMakerActivity a, MediaItemRecord result) { a.onExportDone(result); }
    static void onFlagChanged(GifMakerActivity a, Boolean finished) { a.onFinishRequest(finished); }
    static void onImagesPicked(GifMakerActivity a, List uris) { a.onUrisPicked(uris); }
    static void onBackgroundPicked(GifMakerActivity a, Uri uri) { a.onReplaceUri(uri); }
    static void onPermissionResult(GifMakerActivity a, Boolean granted) { a.onStoragePermission(granted); }
    static void onPickImagesClick(GifMakerActivity a, View v) { a.back(); }
    static void onRemoveFrameClick(GifMakerActivity a, View v) { a.draftMenu(); }
    static void onMoveFrameClick(GifMakerActivity a, View v) { a.addPhotos(); }
    /**
     * Requests a preview while idle, as the play button does.
     */
    static void onResizeClick(GifMakerActivity a, View v) { if (!a.busy) a.model.runTask(new GifMakerAction(a.model, 4), "GIF 预览已生成"); }
    /**
     * Requests a preview only while idle and with a valid config, as the preview image's click
     * does.
     */
    static void onCreateGifClick(GifMakerActivity a, View v) { if (!a.busy && a.valid()) a.model.runTask(new GifMakerAction(a.model, 4), "GIF 预览已生成"); }
    static void onBackgroundClick(GifMakerActivity a, View v) { a.exportGif(); }
    /**
     * Sets the matching frame's duration from the slider: progress 14 gives 1500 ms.
     */
    static void applySeekValue(String uuid, SeekBar bar, GifConfig next) {
        for (GifFrame item : next.items) if (item.uuid.equals(uuid)) item.maxSize = (bar.getProgress() + 1) * 100;
    }
    static boolean matchesFrame(String uuid, GifFrame item) { return item.uuid.equals(uuid); }
    static void setGifSpeed(int speed, GifConfig next) { next.speed = speed; }
    static void setGifQuality(int loops, GifConfig next) { next.loops = loops; }
    /**
     * Forwards to dropFrame, so it accepts the same drags and returns the same result.
     */
    static boolean onDropFrame(ArrayList<String> order, String uuid, Runnable[] refresh, View view, DragEvent event) { return dropFrame(order, uuid, refresh, view, event); }
    static void sortImages(GifMakerActivity a, ArrayList<String> order) { a.applySort(order); }
}
