/*
 * Runs the photo editor screen. It wires the toolbar, the tool tabs and the preview view to a
 * retained ImageEditorModel, which holds the edit history, the source bitmap, a busy flag and a
 * background executor. Each tool copies the current EditState, changes fields on the copy, and
 * passes it to model.preview for live feedback or to model.commit to add a history entry. The
 * model publishes EditorState, result and thumbnail LiveData. showState stores the snapshot,
 * re-syncs the controls and handles each one-shot event once. Export goes from saveOptions,
 * through an optional storage permission request, to tryExport, which starts only when the editor
 * is ready and the model is idle.
 */
package com.dorrato.dgncamera.home;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProvider;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import welvevan.AdStrategyParser;
import app.editor.draft.DraftStore;
import textutil.TextUtils2;

import java.io.File;
import java.util.ArrayList;

public final class ImageEditorActivity extends AdPageActivity {
  private ImageEditorModel model;
  private ImageEditorPreview preview;
  private LinearLayout panel;
  private EditorToolPanel layerTools;
  /**
   * Last EditState published by the model. This class only changes copies made with state.copy(),
   * never this object itself.
   */
  private EditState state = new EditState();
  /**
   * Latest EditorState from the model. It is null until the first publish, and ready() treats null
   * as not ready, so every tool action is ignored until then.
   */
  private EditorState snapshot;
  /**
   * tab is clamped to 0..7 by switchTab. quality is the JPG quality, 1..100 as set by the save
   * dialog; 95 is only a default and is replaced in onCreate.
   */
  private int tab, quality = 95;
  /**
   * syncing mutes the slider listeners while syncControls sets progress in code. exportRequested
   * keeps a pending export across the permission prompt and activity recreation.
   */
  private boolean outputPng, syncing, exportRequested;
  /**
   * changedAt of the last handled model event. Events that are not newer are skipped, so a
   * recreated activity does not show the same dialog again.
   */
  private long lastEvent;
  /**
   * These view lists belong to the panel built by switchTab; they are cleared each time the tab
   * changes.
   */
  private final ArrayList<SeekBar> sliders = new ArrayList<>();
  private final ArrayList<TextView> values = new ArrayList<>(),
      filterLabels = new ArrayList<>(),
      ratioButtons = new ArrayList<>();
  private final ArrayList<ImageView> thumbnails = new ArrayList<>();
  private final String[] filterNames = {"原图", "自然", "暖调", "清透", "黑白"};
  /**
   * Index-aligned with the crop preset labels. -1 is free, 0 is the original ratio, and the others
   * are width/height. syncControls also compares against these to highlight the active preset.
   */
  private final float[] ratios = {-1f, 0f, 1f, 4f / 3f, 16f / 9f};

  // 仅 Android 9 及以下导出前需要申请存储权限。
  private final ActivityResultLauncher<String> storage =
      registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        // A granted permission starts the export at once. A refusal only shows a message and keeps
        // every edit.
        if (granted) { exportRequested = true; tryExport(); }
        else toast("未获得保存权限，编辑内容保留，可保存草稿或继续编辑");
      });
  /**
   * A null uri means the picker was cancelled. The chosen image is handed to a background task
   * together with the current history entry. Nothing happens while another task runs or before the
   * draft and source exist.
   */
  private final ActivityResultLauncher<String[]> backgroundPicker =
      registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
        if (uri != null) {
          ImageEditorModel model = this.model;
          if (model != null && !model.exiting && model.source != null && model.bitmap != null) {
            // busy is set and published before the task is queued, so the UI disables its controls
            // before the background work begins.
            model.exiting = true;
            model.postState();
            EditState current = model.history.current();
            model.worker.execute(new DispatchRunnable(10, model, uri, current));
          }
        }
      });

  /**
   * The page key comes from the class name through AdStrategyParser.
   */
  @Override public String adPageKey() { return AdStrategyParser.toPageKey(ImageEditorActivity.class.getName()); }

  @Override public void onCreate(Bundle old) {
    super.onCreate(old);
    setContentView(R.layout.activity_image_editor);
    // The window draws edge to edge. The inset listener below pads the root by the system bars and
    // display cutout, so no control sits under them.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    View root = findViewById(R.id.editor_root);
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      Insets cut = insets.getInsets(WindowInsetsCompat.Type.systemBars()
          | WindowInsetsCompat.Type.displayCutout());
      view.setPadding(cut.left, cut.top, cut.right, cut.bottom);
      // The insets are returned unconsumed, so child views still receive them.
      return insets;
    });
    WindowInsetsControllerCompat controller =
        WindowCompat.getInsetsController(getWindow(), root);
    // false keeps the status bar icons light, matching the white text used on this screen.
    controller.setAppearanceLightStatusBars(false);
    preview = findViewById(R.id.editor_preview);
    panel = findViewById(R.id.editor_panel);
    // Stored export defaults are read first. Saved instance state then overrides them, so dialog
    // choices made before a rotation survive it.
    outputPng = DraftFiles.readOutputPng(this);
    quality = DraftFiles.readQuality(this);
    if (old != null) {
      tab = old.getInt("tab");
      lastEvent = old.getLong("event");
      outputPng = old.getBoolean("png");
      quality = old.getInt("quality", 95);
      exportRequested = old.getBoolean("export_requested");
    }
    // The ViewModel outlives recreation. Its saving flag below stops the photo from loading a
    // second time.
    model = new ViewModelProvider(this).get(ImageEditorModel.class);
    layerTools = new EditorToolPanel(this, model, preview);
    // Preview gestures only call model.preview and never commit. They are ignored while a task
    // runs or before a source exists.
    preview.changeListener = new ResultConsumer(this, 3);
    // A change in layer selection repaints the layer tools using their own last edit and enabled
    // values.
    preview.refreshCallback = new ImageEditorAction(this, 0);
    // Restores the layer that was selected before recreation.
    if (old != null) preview.selectLayer(old.getString("selected_layer"));

    findViewById(R.id.editor_back).setOnClickListener(view -> back());
    findViewById(R.id.editor_save).setOnClickListener(view -> saveOptions());
    findViewById(R.id.editor_export).setOnClickListener(view -> saveOptions());
    findViewById(R.id.editor_undo).setOnClickListener(view -> {
      // Undo and redo are ignored while a background task runs, so the history index cannot move
      // under that task.
      if (model.exiting) return;
      EditHistory history = model.history;
      // Example: with 3 entries at index 2, undo moves to index 1. The state is published, the
      // history is synced, and that entry is rendered again.
      if (history.index > 0) {
        history.index--;
        model.postState(); model.syncHistory(); model.preview(model.history.current());
      }
    });
    findViewById(R.id.editor_redo).setOnClickListener(view -> {
      if (model.exiting) return;
      EditHistory history = model.history;
      // Redo stops at the last entry, index size - 1.
      if (history.index < history.states.size() - 1) {
        history.index++;
        model.postState(); model.syncHistory(); model.preview(model.history.current());
      }
    });
    View compare = findViewById(R.id.editor_compare);
    // 按住时显示原图，松开或取消后恢复编辑效果。
    compare.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        preview.showRawBitmap = true; preview.dragRect = null; preview.invalidate();
        return true;
      }
      if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        preview.showRawBitmap = false; preview.dragRect = null; preview.invalidate();
        // performClick on release keeps the gesture visible to accessibility. The empty click
        // listener below makes the view clickable so that call has a target.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) view.performClick();
      }
      return true;
    });
    compare.setOnClickListener(view -> {});

    // Indexes 0-2 come from this array and text and sticker are 3 and 4. Tabs 5-7 are reached only
    // through the "more" dialog.
    int[] tabs = {R.id.editor_tab_filter, R.id.editor_tab_adjust, R.id.editor_tab_crop};
    for (int i = 0; i < tabs.length; i++) {
      final int item = i;
      findViewById(tabs[i]).setOnClickListener(view -> switchTab(item));
    }
    findViewById(R.id.editor_tab_text).setOnClickListener(view -> switchTab(3));
    findViewById(R.id.editor_tab_sticker).setOnClickListener(view -> switchTab(4));
    // The last dialog entry has no action.
    findViewById(R.id.editor_tab_more).setOnClickListener(view -> WatermarkImageUtils.showEditorDialog(this, "更多工具", "", null,
        new String[]{"画布背景", "涂鸦与标注", "隐私打码", "保存可编辑草稿", "取消"},
        new Runnable[]{() -> switchTab(5), () -> switchTab(6), () -> switchTab(7), () -> model.saveDraft(false), null}));
    // A finished crop gesture is committed directly as a history entry.
    preview.setCropListener(new EditorHost(this));
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { back(); }
    });

    // Shows each rendered result. The preview accepts touches only when the snapshot is ready and
    // not restoring, when the result matches the current state or a drag is in progress, and when
    // the result's newPreview flag equals whether the crop tab is open.
    model.result.observe(this, output -> {
      RenderResult result = (RenderResult) output;
      preview.editorSession = result;
      preview.bitmap = model.bitmap;
      // During a drag the cached frame is kept. Otherwise it is dropped so the new result is
      // drawn.
      if (!preview.editing) preview.dragRect = null;
      preview.invalidate();
      preview.setEnabled(snapshot != null && !snapshot.restoring
          && (preview.editing || result.state.toJsonString().equals(state.toJsonString()))
          && result.cropMode == (tab == 2));
    });
    // The LiveData values arrive untyped and are cast to the types the model posts.
    model.thumbnails.observe(this, items -> showThumbnails((ArrayList<Bitmap>) items));
    model.state.observe(this, editorState -> showState((EditorState) editorState));
    // Builds the panel for the restored tab before any state arrives. syncControls is skipped
    // there until snapshot exists.
    switchTab(tab);
    // On recreation the saved draft name wins; the intent extra is the fallback.
    String draftName = old == null ? getIntent().getStringExtra("draft")
        : old.getString("draft", getIntent().getStringExtra("draft"));
    String uri = getIntent().getStringExtra("uri");
    // Only the first creation of this model starts loading. It sets busy before queueing the task,
    // and an intent without a uri becomes an empty string.
    if (!model.saving) {
      model.saving = true;
      model.exiting = true;
      model.postState();
      model.sourceUri = uri == null ? "" : uri;
      model.worker.execute(new EditorTask(model, draftName, 6));
    }
    // In landscape the export button is hidden. The save button opens the same options dialog.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
      findViewById(R.id.editor_export).setVisibility(View.GONE);
  }

  @Override public void onPause() {
    // Ends any compare in progress, so the editor never comes back showing the original.
    preview.showRawBitmap = false; preview.dragRect = null; preview.invalidate();
    super.onPause();
  }
  @Override public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putString("selected_layer", preview.selectedId);
    DraftStore draft = model.source;
    // Only the draft file's name is saved, or null when no draft exists.
    state.putString("draft", draft == null ? null : ((File) draft.second).getName());
    state.putInt("tab", tab);
    state.putLong("event", lastEvent);
    state.putBoolean("png", outputPng);
    state.putInt("quality", quality);
    state.putBoolean("export_requested", exportRequested);
  }

  public void pickEditorBackground() {
    // Public so the canvas background panel can call it. It does nothing before the editor is
    // ready and shows a message when no picker exists.
    if (!ready()) return;
    try { backgroundPicker.launch(new String[]{"image/*"}); }
    catch (ActivityNotFoundException error) { toast("设备没有可用的系统选图器"); }
  }

  /** Toolbar: back resolves exit dialog or saves draft. */
  private void back() {
    // Ends compare mode first so the dialog is not shown over the original.
    preview.showRawBitmap = false; preview.dragRect = null; preview.invalidate();
    // The checks run in order. A running restore blocks leaving, having no image finishes at once,
    // an unmodified image exits through the model, and only modified work asks whether to save.
    if (snapshot != null && snapshot.restoring) { toast("正在处理，请稍候"); return; }
    if (snapshot == null || !snapshot.hasImage) { finish(); return; }
    if (!snapshot.modified) { model.requestExit(); return; }
    String[] labels = {"保存草稿", "放弃修改", "继续编辑"};
    WatermarkImageUtils.showEditorDialog(this, "保存本次修改？", "离开后，未保存的修改将丢失。", null, labels,
        new Runnable[]{() -> model.saveDraft(true), model::requestExit, null});
  }

  /** Rebuilds the tool panel for the selected tab. */
  private void switchTab(int item) {
    // Clamps the tab, so 9 becomes 7 and -1 becomes 0. The lists are cleared so syncControls never
    // touches views from the previous panel.
    tab = Math.max(0, Math.min(7, item)); panel.removeAllViews(); sliders.clear(); values.clear(); thumbnails.clear(); filterLabels.clear(); ratioButtons.clear();
    int[] tabs = {R.id.editor_tab_filter, R.id.editor_tab_adjust, R.id.editor_tab_crop,
        R.id.editor_tab_text, R.id.editor_tab_sticker, R.id.editor_tab_more};
    // Tabs 5, 6 and 7 all highlight the "more" tab through Math.min(tab, 5).
    for (int i = 0; i < tabs.length; i++) ((TextView) findViewById(tabs[i]))
        .setTextColor(i == Math.min(tab, 5) ? 0xFFFFC541 : 0xFFFFFFFF);
    preview.setTool(tab);
    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
      View scroller = findViewById(R.id.editor_panel_scroll);
      // In portrait the layer tool tabs (3 and up) get a fixed 240dp panel; tabs 0-2 wrap their
      // content.
      scroller.getLayoutParams().height = tab >= 3 ? dp(240) : ViewGroup.LayoutParams.WRAP_CONTENT;
      scroller.requestLayout();
    }
    if (tab == 0) {
      panel.addView(text("滤镜", 18));
      HorizontalScrollView scrollView = new HorizontalScrollView(this);
      LinearLayout row = new LinearLayout(this);
      for (int i = 0; i < 5; i++) {
        final int f = i; LinearLayout cell = new LinearLayout(this); cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(dp(4), dp(4), dp(4), dp(4)); ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(thumb, new LinearLayout.LayoutParams(dp(64), dp(56))); thumbnails.add(thumb);
        TextView label = text(filterNames[i], 13); label.setGravity(Gravity.CENTER);
        cell.addView(label, new LinearLayout.LayoutParams(dp(64), dp(24))); filterLabels.add(label);
        cell.setContentDescription(filterNames[i] + "滤镜"); cell.setFocusable(true);
        // The filter index f matches its position in filterNames. Choosing a filter commits a new
        // history entry.
        cell.setOnClickListener(view -> { if (!ready()) return; EditState edit = state.copy(); edit.filter = f; model.commit(edit); });
        row.addView(cell);
      }
      // Slider id 0 is strength, 0..100. The thumbnails already produced are shown at once,
      // because the observer may not fire again.
      scrollView.addView(row); panel.addView(scrollView); addSlider("强度", 0, 100);
      showThumbnails((ArrayList<Bitmap>) model.thumbnails.getValue());
    } else if (tab == 1) {
      LinearLayout header = new LinearLayout(this); header.addView(text("调节", 18), new LinearLayout.LayoutParams(0, dp(40), 1));
      header.addView(action("重置调节", () -> {
        if (!ready()) return;
        // Resets only the four adjustments; filter and strength stay as they are.
        EditState edit = state.copy(); edit.warmth = 0; edit.saturation = 0; edit.contrast = 0; edit.brightness = 0; model.commit(edit);
      })); panel.addView(header);
      // Ids 1-4 use progress 0..200, shown as -100..100.
      addSlider("亮度", 1, 200); addSlider("对比度", 2, 200); addSlider("饱和度", 3, 200); addSlider("色温", 4, 200);
    } else if (tab == 2) {
      panel.addView(text("裁剪 · 拖动框内移动，拖动四角调整", 14));
      LinearLayout presets = new LinearLayout(this); String[] labels = {"自由", "原比例", "1:1", "4:3", "16:9"};
      for (int i = 0; i < labels.length; i++) {
        // Each preset button captures its own entry of ratios.
        final float r = ratios[i]; TextView btn = action(labels[i], () -> cropByRatio(r));
        presets.addView(btn, new LinearLayout.LayoutParams(0, dp(48), 1)); ratioButtons.add(btn);
      }
      panel.addView(presets); LinearLayout actions = new LinearLayout(this);
      actions.addView(action("旋转90°", () -> {
        if (!ready()) return;
        EditState edit = state.copy();
        // Rotation counts quarter turns 0..3. When mirrored it adds 3, which is -1 mod 4. Example:
        // rotation 0 mirrored becomes 3.
        edit.rotation = (edit.rotation + (edit.mirror ? 3 : 1)) % 4;
        float left = edit.cropLeft, top = edit.cropTop, right = edit.cropRight;
        // The crop box turns with the image. Example: left 0.1, top 0.2, right 0.5, bottom 0.6
        // becomes left 0.4, top 0.1, right 0.8, bottom 0.5. The ratio resets to free because the
        // box changed orientation.
        edit.cropLeft = 1f - edit.cropBottom; edit.cropTop = left; edit.cropRight = 1f - top; edit.cropBottom = right;
        edit.aspect = -1f; model.commit(edit);
      }), new LinearLayout.LayoutParams(0, dp(48), 1));
      actions.addView(action("水平翻转", () -> { if (!ready()) return; EditState edit = state.copy(); edit.flip(true); model.commit(edit); }), new LinearLayout.LayoutParams(0, dp(48), 1));
      actions.addView(action("垂直翻转", () -> { if (!ready()) return; EditState edit = state.copy(); edit.flip(false); model.commit(edit); }), new LinearLayout.LayoutParams(0, dp(48), 1));
      panel.addView(actions); panel.addView(action("重置裁剪与方向", () -> {
        if (!ready()) return;
        EditState edit = state.copy(); edit.rotation = 0; edit.mirror = false;
        edit.cropTop = 0f; edit.cropLeft = 0f; edit.cropBottom = 1f; edit.cropRight = 1f; edit.aspect = -1f;
        model.commit(edit);
      }));
    }
    if (tab >= 3) {
      // Tabs 3 and up reuse the shared EditorToolPanel. It is pointed at this panel, its old row
      // and slider references are dropped, and its button lists are emptied before the new buttons
      // are built.
      EditorToolPanel tools = layerTools;
      ImageEditorActivity owner = tools.activity;
      tools.toolMode = tab;
      tools.container = panel;
      tools.titleView = null;
      tools.seekBar = null;
      // These raw locals alias the tool panel's own lists, so buttons added below end up in them.
      ArrayList fonts = tools.fontViews; fonts.clear();
      ArrayList aligns = tools.alignViews; aligns.clear();
      ArrayList modes = tools.filterViews; modes.clear();
      ArrayList canvasRatios = tools.ratioViews; canvasRatios.clear();
      ArrayList shapes = tools.strokeViews; shapes.clear();
      tools.colorViews.clear();
      tools.preview.setTool(tab);
      if (tab == 3) {
        tools.addLayerRow("文字编辑", new LayerChoiceRunnable(tools, 5));
        tools.container.addView(tools.button("编辑选中文字", new LayerChoiceRunnable(tools, 0)));
        LinearLayout fontRow = tools.createRow();
        String[] fontLabels = {"默认", "衬线", "等宽", "粗体"};
        for (int i = 0; i < 4; i++) {
          // Font buttons are indexed 0-3 in label order; alignment buttons below use 0-2.
          TextView view = tools.button(fontLabels[i], new EditorActionTask(tools, i, 1));
          tools.addToRow(fontRow, view); fonts.add(view);
        }
        LinearLayout alignRow = tools.createRow();
        String[] alignLabels = {"左对齐", "居中", "右对齐"};
        for (int i = 0; i < 3; i++) {
          TextView view = tools.button(alignLabels[i], new EditorActionTask(tools, i, 2));
          tools.addToRow(alignRow, view); aligns.add(view);
        }
        tools.addColorRow();
        tools.addSizeSlider("文字大小", 12, 160);
      } else if (tab == 4) {
        tools.addLayerRow("本地贴纸", new LayerChoiceRunnable(tools, 4));
        LinearLayout groupRow = tools.createRow();
        String[] groups = {"标记", "符号", "提示"};
        // The sticker row is created before the group buttons so each of them can receive it along
        // with its group index.
        LinearLayout stickerRow = new LinearLayout(owner);
        for (int i = 0; i < 3; i++) {
          tools.addToRow(groupRow, tools.button(groups[i], new androidx.profileinstaller.DeferredAction(tools, i, stickerRow, 7)));
        }
        tools.container.addView(stickerRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tools.dp(64)));
        tools.showStickers(stickerRow);
        tools.addColorRow();
        tools.addSizeSlider("贴纸大小", 5, 60);
        tools.container.addView(tools.label(12, "拖动移动 · 双指缩放/旋转 · 右下角手柄调整"));
      } else if (tab == 5) {
        tools.container.addView(tools.label(18, "画布背景"));
        LinearLayout modeRow = tools.createRow();
        String[] modeLabels = {"纯色", "图片", "模糊"};
        for (int i = 0; i < 3; i++) {
          TextView view = tools.button(modeLabels[i], new EditorActionTask(tools, i, 0));
          modes.add(view); tools.addToRow(modeRow, view);
        }
        tools.addColorRow();
        LinearLayout ratioRow = tools.createRow();
        String[] ratioLabels = {"原比例", "1:1", "4:3", "9:16"};
        // Values are width/height: 0 is the original ratio, and 9/16 is a portrait canvas.
        float[] canvasValues = {0f, 1f, 4f / 3f, 9f / 16f};
        for (int i = 0; i < 4; i++) {
          TextView view = tools.button(ratioLabels[i], new DeferredRunnable(tools, canvasValues[i], 1));
          tools.addToRow(ratioRow, view); canvasRatios.add(view);
        }
        tools.addSizeSlider("照片缩放", 20, 100);
        LinearLayout imageRow = tools.createRow();
        tools.addToRow(imageRow, tools.button("选择/更换背景图片", owner::pickEditorBackground));
        tools.addToRow(imageRow, tools.button("移除画布背景", new LayerChoiceRunnable(tools, 3)));
      } else {
        // Tabs 6 and 7 share this branch. Privacy (7) adds a mask style row, different shape
        // labels, a warning and a wider size range.
        boolean privacy = tab == 7;
        tools.container.addView(tools.label(18, privacy ? "隐私打码" : "涂鸦与标注"));
        if (privacy) {
          LinearLayout maskRow = tools.createRow();
          String[] maskLabels = {"实色", "马赛克", "模糊"};
          for (int i = 0; i < 3; i++) {
            TextView view = tools.button(maskLabels[i], new EditorActionTask(tools, i, 4));
            tools.addToRow(maskRow, view); modes.add(view);
          }
        }
        LinearLayout shapeRow = tools.createRow();
        String[] shapeLabels = privacy ? new String[]{"矩形遮盖", "自由涂抹"}
            : new String[]{"画笔", "箭头", "矩形", "圆形"};
        // Privacy ids reuse the drawing ids: the rectangle cover is 2 like the rectangle, and free
        // smearing is 0 like the brush.
        int[] shapeIds = privacy ? new int[]{2, 0} : new int[]{0, 1, 2, 3};
        for (int i = 0; i < shapeLabels.length; i++) {
          TextView view = tools.button(shapeLabels[i], new AlbumCollageRunnable(tools, privacy, shapeIds[i]));
          tools.addToRow(shapeRow, view); shapes.add(view);
        }
        tools.addColorRow();
        tools.addSizeSlider(privacy ? "遮盖粗细" : "画笔粗细", privacy ? 10 : 2, privacy ? 120 : 40);
        if (privacy) {
          TextView note = tools.label(12, "默认实色遮盖。导出会合入像素；原图仍含敏感信息，请妥善保存。");
          note.setTextColor(0xFFFFC541);
          tools.container.addView(note);
        }
        tools.container.addView(tools.button(privacy ? "删除最近一处遮盖" : "删除最近一条标注",
            new com.google.android.material.internal.BackgroundJob(privacy, tools, 5)));
      }
      // Repaints highlights on the new buttons using the last known edit and enabled state.
      tools.refreshControls(tools.document, tools.interactive);
    }
    ((ScrollView) findViewById(R.id.editor_panel_scroll)).scrollTo(0, 0);
    // cropMode is set before re-rendering, so the new result carries the newPreview flag that the
    // observer compares with tab == 2.
    model.autoSave = tab == 2;
    // Renders again only after the source has loaded.
    if (model.bitmap != null) model.preview(model.history.current());
    // Before the first state arrives there is nothing to sync.
    if (snapshot != null) syncControls();
  }

  /** 按当前方向的原图尺寸，以裁剪中心为基准把裁剪框收缩到目标比例；负值表示自由比例，0 表示原比例。 */
  private void cropByRatio(float ratio) {
    if (!ready()) return;
    EditState edit = state.copy();
    int rotation = edit.rotation;
    // For odd rotations the visible image is turned, so width and height swap before the ratio is
    // fitted.
    int width = rotation % 2 == 0 ? snapshot.width : snapshot.height;
    int height = rotation % 2 == 0 ? snapshot.height : snapshot.width;
    edit.aspect = ratio;
    // A negative ratio (free) only stores the ratio and leaves the box as it is.
    if (!(ratio < 0f)) {
      if (ratio == 0f) ratio = (float) width / height;
      float cropWidth = edit.cropRight - edit.cropLeft;
      float cropHeight = edit.cropBottom - edit.cropTop;
      float centerX = (edit.cropLeft + edit.cropRight) / 2f;
      float centerY = (edit.cropTop + edit.cropBottom) / 2f;
      float pixelWidth = cropWidth * width;
      float pixelHeight = cropHeight * height;
      // Example: a 4000x3000 image with a full box and ratio 1 gives 4000/3000 > 1, so cropWidth =
      // 3000*1/4000 = 0.75. With ratio 16/9 the else branch gives cropHeight = 4000/(1.778*3000) =
      // 0.75.
      if (pixelWidth / pixelHeight > ratio) cropWidth = pixelHeight * ratio / width;
      else cropHeight = pixelWidth / (ratio * height);
      // Both branches only shrink one side, so the centered box stays inside the previous box and
      // therefore inside 0..1.
      edit.cropLeft = centerX - cropWidth / 2f;
      edit.cropRight = centerX + cropWidth / 2f;
      edit.cropTop = centerY - cropHeight / 2f;
      edit.cropBottom = centerY + cropHeight / 2f;
    }
    model.commit(edit);
  }

  private void showState(EditorState editorState) {
    snapshot = editorState;
    EditState current = editorState.state; String message = editorState.message;
    boolean redoable = editorState.redoable; boolean undoable = editorState.undoable; String event = editorState.event;
    // The new state is stored before syncControls, which reads it.
    state = current; syncControls();
    int[] actions = {R.id.editor_save, R.id.editor_export, R.id.editor_compare, R.id.editor_tab_filter,
        R.id.editor_tab_adjust, R.id.editor_tab_crop, R.id.editor_tab_text, R.id.editor_tab_sticker, R.id.editor_tab_more};
    // Every tool and action button follows ready(). Undo and redo also need history, and their
    // alpha dims even while ready.
    for (int id : actions) findViewById(id).setEnabled(ready());
    findViewById(R.id.editor_undo).setEnabled(ready() && undoable); findViewById(R.id.editor_undo).setAlpha(undoable ? 1f : .4f);
    findViewById(R.id.editor_redo).setEnabled(ready() && redoable); findViewById(R.id.editor_redo).setAlpha(redoable ? 1f : .4f);
    RenderResult retained = (RenderResult) model.result.getValue();
    // Uses the same enable rule as the result observer, so the preview is re-checked when only the
    // state changes.
    preview.setEnabled(ready() && retained != null
        && (preview.editing || retained.state.toJsonString().equals(state.toJsonString()))
        && retained.cropMode == (tab == 2));
    TextView status = findViewById(R.id.editor_status);
    status.setText(editorState.restoring ? "正在处理，请稍候…"
        : editorState.hasImage ? ("原图 " + editorState.width + " × "
            + editorState.height + " · " + (editorState.modified
            ? "有未保存修改" : "原图保留，另存新图片")) : "照片尚未载入");
    long changed = editorState.changedAt;
    // Each event fires once because changedAt must exceed lastEvent. An exit finishes and returns,
    // skipping tryExport.
    if (changed > lastEvent) {
      lastEvent = changed;
      if ("exit".equals(event)) { finish(); return; }
      StoredImage saved = editorState.exported;
      if ("export_saved".equals(event) && saved != null) showExport(saved);
      else if ("export_failed".equals(event)) WatermarkImageUtils.showEditorDialog(this, "导出失败", editorState.message,
          null, new String[]{"重试", "保存草稿", "继续编辑"}, new Runnable[]{this::saveOptions,
              () -> model.saveDraft(false), null});
      else if ("load_failed".equals(event)) WatermarkImageUtils.showEditorDialog(this, "照片读取失败",
          editorState.message, null, new String[]{"返回选图"}, new Runnable[]{this::finish});
      else if (!message.isEmpty()) toast(message);
    }
    // Runs on every state change, so a pending export starts once the editor becomes ready.
    tryExport();
  }

  /** Puts freshly decoded thumbnails into the filter row. */
  private void showThumbnails(ArrayList<Bitmap> items) {
    // Items are null until the model produces thumbnails. They are paired by index up to the
    // shorter list, so on other tabs, where the list is empty, nothing happens.
    if (items == null) return;
    for (int i = 0; i < thumbnails.size() && i < items.size(); i++) thumbnails.get(i).setImageBitmap(items.get(i));
  }

  /** Starts a requested export once the editor is ready and no other task is running. */
  private void tryExport() {
    // The request flag is cleared as soon as the editor is ready, whether or not the task below
    // starts.
    if (!exportRequested || !ready()) return;
    exportRequested = false;
    if (!model.exiting && model.source != null && model.bitmap != null) {
      model.exiting = true;
      model.exportCount++;
      model.postState();
      EditState edit = model.history.current();
      // The format and quality are captured when the task is created, so later dialog changes do
      // not affect this export.
      model.worker.execute(new ImageEditorTask(model, edit, outputPng, quality));
    }
  }
  private void showExport(StoredImage item) {
    EditorState current = (EditorState) model.state.getValue();
    // Adds the model's message to the dialog when it reports that the draft sync failed.
    String warning = current != null && current.message.contains("草稿同步失败")
        ? "\n" + current.message : "";
    String detail = TextUtils2.formatSummary(new StringBuilder().append(item.width).append(" × ").append(item.height)
        .append(" · ").append(Formatter.formatShortFileSize(this, item.bytes)).append("\n"),
        item.mime, "\n原图保留。", warning);
    WatermarkImageUtils.showEditorDialog(this, "已另存到相册", detail, null,
        new String[]{"查看图片", "分享", "继续编辑"}, new Runnable[]{() -> {
          // The viewer receives the saved image's uri as a string extra.
          try { startActivity(new Intent(this, WorkDetailActivity.class)
              .putExtra("uri", item.uri.toString())); }
          catch (ActivityNotFoundException error) { toast("设备没有可用的图片查看器"); }
        }, () -> {
          // The read grant and ClipData let the app picked in the chooser open the content uri.
          Intent send = new Intent(Intent.ACTION_SEND).setType(item.mime).putExtra(
              Intent.EXTRA_STREAM, item.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          send.setClipData(ClipData.newRawUri("编辑图片", item.uri));
          try { startActivity(Intent.createChooser(send, "分享图片")); }
          catch (ActivityNotFoundException error) { toast("设备没有可用的分享应用"); }
        }, null});
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(0xFFFFFFFF);
    view.setGravity(Gravity.CENTER_VERTICAL); return view;
  }
  private TextView action(String value, Runnable callback) {
    TextView view = text(value, 14); view.setGravity(Gravity.CENTER); view.setPadding(dp(8), dp(8), dp(8), dp(8));
    view.setMinHeight(dp(48)); view.setBackgroundResource(R.drawable.tools_card); view.setFocusable(true);
    view.setOnClickListener(ignored -> callback.run()); return view;
  }
  /** Strength runs 0..maximum; the other sliders are centered, so progress is offset by 100. */
  private void addSlider(String label, int id, int maximum) {
    LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
    row.addView(text(label, 13), new LinearLayout.LayoutParams(dp(56), dp(40)));
    SeekBar bar = new SeekBar(this); bar.setMax(maximum); bar.setTag(id); bar.setContentDescription(label);
    bar.setProgressTintList(ColorStateList.valueOf(0xFFFFC541)); bar.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
    row.addView(bar, new LinearLayout.LayoutParams(0, dp(44), 1)); TextView value = text("0", 13); value.setGravity(Gravity.CENTER);
    row.addView(value, new LinearLayout.LayoutParams(dp(36), dp(40))); panel.addView(row); sliders.add(bar); values.add(value);
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar source, int progress, boolean user) {
        // Example: brightness progress 130 shows 30, while strength progress 40 shows 40.
        int real = progress - (id == 0 ? 0 : 100); value.setText(String.valueOf(real));
        // While dragging, only a live preview is rendered. Releasing the slider commits a history
        // entry.
        if (syncing || !ready()) return;
        EditState edit = state.copy(); setValue(edit, id, real); model.preview(edit);
      } public void onStartTrackingTouch(SeekBar source) {}
      public void onStopTrackingTouch(SeekBar source) {
        if (!ready()) return;
        EditState edit = state.copy(); setValue(edit, id, source.getProgress() - (id == 0 ? 0 : 100)); model.commit(edit);
      }
    });
  }
  /**
   * Any id other than 0-3 reads temperature; setValue below follows the same mapping.
   */
  private int value(EditState item, int id) { return id == 0 ? item.strength : id == 1 ? item.brightness : id == 2 ? item.contrast : id == 3 ? item.saturation : item.warmth; }
  private void setValue(EditState item, int id, int value) { if (id == 0) item.strength = value; else if (id == 1) item.brightness = value; else if (id == 2) item.contrast = value; else if (id == 3) item.saturation = value; else item.warmth = value; }
  private void syncControls() {
    if (layerTools != null) layerTools.refreshControls(state, ready());
    syncing = true;
    // A slider the user is holding is not moved. Otherwise the value gets its offset back, so
    // brightness -20 becomes progress 80.
    for (int i = 0; i < sliders.size(); i++) { SeekBar bar = sliders.get(i); int id = (Integer) bar.getTag(); if (!bar.isPressed()) bar.setProgress(value(state, id) + (id == 0 ? 0 : 100)); bar.setEnabled(ready()); }
    syncing = false; for (int i = 0; i < filterLabels.size(); i++) filterLabels.get(i).setTextColor(state.filter == i ? 0xFFFFC541 : 0xFFFFFFFF);
    // Float ratios are compared within 0.001, so -1 highlights "free" and 16/9 matches its preset.
    for (int i = 0; i < ratioButtons.size(); i++) ratioButtons.get(i).setTextColor(Math.abs(state.aspect - ratios[i]) < 0.001 ? 0xFFFFC541 : 0xFFFFFFFF);
  }

  /**
   * Example: 48 at density 2.75 rounds to 132 pixels.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Ready means a snapshot exists, an image is loaded, and no restore is running.
   */
  private boolean ready() { return snapshot != null && snapshot.hasImage && !snapshot.restoring; }

  private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

  /** Shows the PNG/JPG and quality options, then requests the export. */
  private void saveOptions() {
    if (!ready()) return;
    LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(20), dp(8), dp(20), dp(8));
    RadioGroup format = new RadioGroup(this); format.setOrientation(LinearLayout.HORIZONTAL);
    RadioButton jpeg = new RadioButton(this); jpeg.setId(View.generateViewId());
    jpeg.setText("JPG"); jpeg.setTextColor(0xFFFFFFFF); jpeg.setButtonTintList(ColorStateList.valueOf(0xFFFFC541));
    format.addView(jpeg); RadioButton png = new RadioButton(this); png.setId(View.generateViewId());
    png.setText("PNG"); png.setTextColor(0xFFFFFFFF); png.setButtonTintList(ColorStateList.valueOf(0xFFFFC541));
    format.addView(png); format.check(outputPng ? png.getId() : jpeg.getId()); layout.addView(format);
    TextView number = text("JPG质量：" + quality, 14); number.setTextColor(0xFFADB5BA); layout.addView(number);
    // The slider's 0..99 maps to quality 1..100. Math.max keeps the progress from going negative
    // when quality is below 1.
    SeekBar slider = new SeekBar(this); slider.setMax(99); slider.setProgress(Math.max(0, quality - 1));
    slider.setProgressTintList(ColorStateList.valueOf(0xFFFFC541)); slider.setThumbTintList(ColorStateList.valueOf(0xFFFFFFFF));
    layout.addView(slider); TextView hint = text("按原始分辨率处理，裁剪后尺寸随范围变化。另存到 Pictures/OmniCamera，不覆盖原图。", 13);
    hint.setTextColor(0xFFADB5BA); layout.addView(hint);
    Runnable updatePng = new Runnable() {
      public void run() {
        // Choosing PNG disables the quality slider, since the value is not used for PNG.
        boolean lossless = format.getCheckedRadioButtonId() == png.getId(); slider.setEnabled(!lossless);
        number.setText(lossless ? "PNG无损编码，不使用JPG质量参数" : "JPG质量：" + (slider.getProgress() + 1));
      }
    };
    format.setOnCheckedChangeListener((group, checked) -> updatePng.run());
    slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar view, int progress, boolean user) { updatePng.run(); }
      public void onStartTrackingTouch(SeekBar view) {} public void onStopTrackingTouch(SeekBar view) {}
    }); updatePng.run();
    WatermarkImageUtils.showEditorDialog(this, "另存新图片", "", layout, new String[]{"保存", "取消"},
        new Runnable[]{() -> {
          // The choices are stored before any permission request, so the permission callback
          // exports with them.
          outputPng = format.getCheckedRadioButtonId() == png.getId();
          quality = slider.getProgress() + 1;
          // Only Android 9 and lower need WRITE_EXTERNAL_STORAGE. Newer versions skip straight to
          // the export.
          if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(
              this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE); return; }
          exportRequested = true; tryExport();
        }, null});
  }

  // The editor's lambda classes (EditorClickListener, ImageEditorAction, ImageEditorObserver,
  // ImageEditorClickListener(2), ImageEditorSeekBarListener, ImageEditorRunnable, MultiTaskRunnable,
  // ResultConsumer, ...) reach the screen through these, in the order its own lambdas take.
  static void onToolOneClick(ImageEditorActivity a, View v) { a.back(); }
  static void onToolTwoClick(ImageEditorActivity a, View v) { a.saveOptions(); }
  static void onToolThreeClick(ImageEditorActivity a, View v) { a.saveOptions(); }
  static void onToolFourClick(ImageEditorActivity a, View v) { a.stepHistory(-1); }
  static void onToolFiveClick(ImageEditorActivity a, View v) { a.stepHistory(1); }
  static void onToolSixClick(ImageEditorActivity a, View v) { a.switchTab(3); }
  static void onToolSevenClick(ImageEditorActivity a, View v) { a.switchTab(4); }
  static void onToolEightClick(ImageEditorActivity a, View v) {
    WatermarkImageUtils.showEditorDialog(a, "更多工具", "", null, new String[]{"画布背景", "涂鸦与标注", "隐私打码", "保存可编辑草稿", "取消"},
        new Runnable[]{new ImageEditorAction(a, 1), new ImageEditorAction(a, 2), new ImageEditorAction(a, 3), new ImageEditorAction(a, 4), null});
  }
  static void onStandaloneClick(View v) {}
  static void onToolClick(ImageEditorActivity a, int item, View v) { a.switchTab(item); }
  static void onColorClick(ImageEditorActivity a, int filter, View v) { a.change(edit -> edit.filter = filter); }
  static void refreshCanvas(ImageEditorActivity a) { a.layerTools.refreshControls(a.layerTools.document, a.layerTools.interactive); }
  static void refreshLayers(ImageEditorActivity a) { a.switchTab(5); }
  static void refreshToolbar(ImageEditorActivity a) { a.switchTab(6); }
  static void refreshUndoState(ImageEditorActivity a) { a.switchTab(7); }
  static void applyPendingEdit(ImageEditorActivity a) { a.model.saveDraft(false); }
  static void saveDraft(ImageEditorActivity a) { a.model.saveDraft(true); }
  static void restoreDraft(ImageEditorActivity a) { a.change(edit -> { edit.warmth = 0; edit.saturation = 0; edit.contrast = 0; edit.brightness = 0; }); }
  static void exportImage(ImageEditorActivity a) {
    a.change(edit -> {
      edit.rotation = (edit.rotation + (edit.mirror ? 3 : 1)) % 4;
      float left = edit.cropLeft, top = edit.cropTop, right = edit.cropRight;
      edit.cropLeft = 1f - edit.cropBottom; edit.cropTop = left; edit.cropRight = 1f - top; edit.cropBottom = right;
      edit.aspect = -1f;
    });
  }
  static void showLayerPanel(ImageEditorActivity a) { a.change(edit -> edit.flip(true)); }
  static void hideLayerPanel(ImageEditorActivity a) { a.change(edit -> edit.flip(false)); }
  static void onImageLoaded(ImageEditorActivity a) {
    a.change(edit -> { edit.rotation = 0; edit.mirror = false; edit.cropTop = 0f; edit.cropLeft = 0f; edit.cropBottom = 1f; edit.cropRight = 1f; edit.aspect = -1f; });
  }
  static void onLoadFailed(ImageEditorActivity a) { a.model.saveDraft(false); }
  static void onSaveFinished(ImageEditorActivity a) { a.saveOptions(); }
  static void onEditorStateChanged(ImageEditorActivity a, RenderResult result) {
    a.preview.editorSession = result;
    a.preview.bitmap = a.model.bitmap;
    if (!a.preview.editing) a.preview.dragRect = null;
    a.preview.invalidate();
    a.preview.setEnabled(a.snapshot != null && !a.snapshot.restoring
        && (a.preview.editing || result.state.toJsonString().equals(a.state.toJsonString())) && result.cropMode == (a.tab == 2));
  }
  static void onFiltersChanged(ImageEditorActivity a, ArrayList items) { a.showThumbnails(items); }
  static void onSnapshotChanged(ImageEditorActivity a, EditorState state) { a.showState(state); }
  static boolean isApplying(ImageEditorActivity a) { return a.syncing; }
  static boolean hasSourceImage(ImageEditorActivity a) { return a.ready(); }
  static EditState getEditState(ImageEditorActivity a) { return a.state; }
  static void applyAdjustment(ImageEditorActivity a, EditState edit, int id, int value) { a.setValue(edit, id, value); }
  static ImageEditorModel getModel(ImageEditorActivity a) { return a.model; }
  static void openExportedImage(ImageEditorActivity a, StoredImage item) {
    a.startActivity(new Intent(a, WorkDetailActivity.class).putExtra("uri", item.uri.toString()));
  }
  static void shareExport(ImageEditorActivity a, StoredImage item) {
    Intent send = new Intent(Intent.ACTION_SEND).setType(item.mime).putExtra(Intent.EXTRA_STREAM, item.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    send.setClipData(ClipData.newRawUri("编辑图片", item.uri));
    a.startActivity(Intent.createChooser(send, "分享图片"));
  }
  static void runBack(ImageEditorActivity a) { a.back(); }
  static void runOnClick(Runnable action, View v) { action.run(); }
  static void onOptionChecked(MultiTaskRunnable update, RadioGroup group, int checked) { update.run(); }
  static void updateQualityLabel(RadioGroup format, RadioButton png, SeekBar slider, TextView number) {
    boolean lossless = format.getCheckedRadioButtonId() == png.getId();
    slider.setEnabled(!lossless);
    number.setText(lossless ? "PNG无损编码，不使用JPG质量参数" : "JPG质量：" + (slider.getProgress() + 1));
  }
  static void onSaveOptionsConfirmed(ImageEditorActivity a, RadioGroup format, RadioButton png, SeekBar slider) {
    a.outputPng = format.getCheckedRadioButtonId() == png.getId();
    a.quality = slider.getProgress() + 1;
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && ContextCompat.checkSelfPermission(
        a, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      a.storage.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE); return; }
    a.exportRequested = true; a.tryExport();
  }
  static void applyPreviewEdit(ImageEditorActivity a, EditState edit) { if (!a.model.exiting && a.model.bitmap != null) a.model.preview(edit); }
  static void applyCropRatio(ImageEditorActivity a, float ratio) { a.cropByRatio(ratio); }
  /** A finished crop or layer gesture from the preview becomes a history entry. */
  static void submitEdit(ImageEditorActivity a, EditState edit) { a.model.commit(edit); }

  /** Commits a change made on a copy of the shown state, once the editor is ready. */
  private void change(java.util.function.Consumer<EditState> action) {
    if (!ready()) return;
    EditState edit = state.copy(); action.accept(edit); model.commit(edit);
  }

  /** Undo (-1) or redo (1), ignored while a task runs. */
  private void stepHistory(int step) {
    if (model.exiting) return;
    EditHistory history = model.history;
    if (history.index + step >= 0 && history.index + step < history.states.size()) {
      history.index += step;
      model.postState(); model.syncHistory(); model.preview(model.history.current());
    }
  }
}
