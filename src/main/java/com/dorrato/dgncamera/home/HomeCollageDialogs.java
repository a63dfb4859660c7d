/*
 * Builds the bottom dialogs of the collage flow: the action sheet, cleanup, export, result,
 * preview, settings and library dialogs. It also redraws the home collage panel from the state
 * held in model.messages. Click handling goes through small listener objects that carry this
 * instance and an integer code choosing the action. The constructor wires the home buttons and
 * observes four LiveData sources of the model. showDialog always calls dismissDialog first, so the
 * dialog field refers to at most one open dialog. dismissDialog nulls the remembered views and
 * resets model.running. Most show methods read the current model.messages value and return early
 * when it is null or busy.
 */
package com.dorrato.dgncamera.home;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.dorrato.dgncamera.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.bumptech.glide.Glide;

import textutil.TextUtils2;

/** 拼拍流程的 dialog 与操作层。 */
public final class HomeCollageDialogs {
    public final HomeActivity activity;
    public final HomeCameraCallbacks navigation;
    public final View root;
    public final View content;
    public final HomeCollageModel model;
    /**
     * The one dialog currently shown. showDialog replaces it, and dismissDialog dismisses it and
     * sets it to null.
     */
    public Dialog dialog;
    /**
     * Content views of the preview, result and library dialogs. Each is set only after showDialog
     * returns and is cleared again by dismissDialog.
     */
    public View previewView;
    public View resultView;
    public View libraryView;
    public boolean closed;
    public boolean busy;
    public int mode;
    /**
     * Selects what refreshUi shows: the collage panel, summary and thumbnails when true, or the
     * template row and plain labels when false.
     */
    public boolean collageActive;
    /**
     * Starts from the constructor's intentResume argument; showResumeDialog sets it to true.
     */
    public boolean resumePending;

    /**
     * The integer given to each CollageActionListener selects its action, and the same codes are
     * reused by the dialogs below. The observers use the activity as lifecycle owner, so LiveData
     * stops delivering to them once the activity is destroyed.
     */
    public HomeCollageDialogs(HomeActivity activity, View root, View content,
                              HomeCollageModel model, HomeCameraCallbacks navigation, boolean intentResume) {
        this.activity = activity; this.root = root; this.content = content; this.model = model;
        this.navigation = navigation; resumePending = intentResume;
        root.findViewById(R.id.home_collage_finish).setOnClickListener(new CollageActionListener(this, 0));
        root.findViewById(R.id.home_collage_draft).setOnClickListener(new CollageActionListener(this, 6));
        root.findViewById(R.id.home_collage_summary).setOnClickListener(new CollageActionListener(this, 9));
        model.messages.observe(activity, new CollageStateObserver(0, this, navigation));
        model.draftsLive.observe(activity, new CollageDraftObserver(this, 0));
        model.draftList.observe(activity, new CollageDraftObserver(this, 1));
        model.exportLive.observe(activity, new CollageDraftObserver(this, 2));
    }

    /** 中文：弹出底部动作面板；有待处理的照片时先提示回首页处理。
     * English: Shows the bottom action sheet; a pending photo sends the user back to Home first. */
    public final void showActionSheet(String title, String[] labels, Runnable[] actions) {
        // A busy model ignores the request. A pending photo only shows a toast, so no sheet
        // opens.
        if (model.busy) return;
        if (model.hasPendingData()) { showToast("请先点击首页提示，重试保存上一张照片"); return; }
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_home_collage_actions, null);
        ((TextView) view.findViewById(R.id.collage_actions_title)).setText(title);
        // Buttons are paired with actions by index, so actions needs at least as many entries as
        // labels.
        ViewGroup row = view.findViewById(R.id.collage_actions);
        for (int index = 0; index < labels.length; index++) {
            Runnable action = actions[index];
            // The inflate call passes the row as parent with attachToRoot false, so the button
            // gets the row's layout params; it is then added explicitly on the next line.
            TextView button = (TextView) activity.getLayoutInflater().inflate(R.layout.home_collage_action, row, false);
            button.setText(labels[index]); row.addView(button);
            button.setOnClickListener(new ClickDispatcher(7, this, action));
        }
        // Passing false keeps the sheet at wrap-content height rather than 90% of the content
        // area.
        showDialog(view, false);
    }

    /** 中文：展示草稿清理确认面板。English: Displays the draft-cleanup confirmation panel. */
    public final void showCleanDialog(List<DraftSnapshot> drafts) {
        // Sums draft sizes and collects each draft directory name as its id. sharedDraft becomes
        // true if any draft is shared. For example, drafts of 1 MB and 3 MB give "清理 2 份草稿" with
        // about 4 MB. An empty list still opens the dialog with a count of 0 and a size of 0.
        var view = activity.getLayoutInflater().inflate(R.layout.dialog_home_collage_clean, null);
        long bytes = 0; var ids = new ArrayList<String>(); boolean sharedDraft = false;
        for (DraftSnapshot draft : drafts) { bytes += draft.sizeBytes; ids.add(draft.dir.getName()); sharedDraft |= draft.shared; }
        ((TextView) view.findViewById(R.id.collage_clean_message)).setText("清理 " + drafts.size() + " 份草稿 · " + Formatter.formatShortFileSize(activity, bytes) + "？\n未导出的修改将丢失，已保存图片保留。" + (sharedDraft ? "\n清理当前草稿后会新建空白拼拍。" : ""));
        view.findViewById(R.id.collage_clean_close).setOnClickListener(new CollageActionListener(this, 13));
        view.findViewById(R.id.collage_clean_cancel).setOnClickListener(new CollageActionListener(this, 14));
        // The confirm button receives the ids captured here, so drafts listed later do not join
        // this cleanup.
        view.findViewById(R.id.collage_clean_confirm).setOnClickListener(new ClickDispatcher(8, this, ids));
        showDialog(view, false);
    }

    /** 中文：已拍满目标张数时把目标加一张，最多16张。 English: Raises the target count by one once it is reached, up to 16 photos.  */
    public final void startNewCollage() {
        // dismissDialog runs before the count checks, so any open dialog closes on every path past
        // the busy check, including the no-op one.
        var state = model.messages.getValue();
        if (state == null || state.busy) return;
        var image = state.images;
        dismissDialog();
        if (image.size() >= 16) { showToast("已达16张，可调整或开始新拼拍"); return; }
        if (image.size() < state.target) return;  // 未达目标张数时不调整目标。
        // Only the target changes, and every other setting is copied from the current state. For
        // example, target 4 with 4 images becomes target 5. With 3 images nothing happens, and
        // with 16 only the toast appears.
        model.failOperation(new CollageSettingsTask(model, state.columns, image.size() + 1, state.gap, state.background, state.fill, state.header, state.numbering, state.title), "拼拍设置已保存");
    }

/** 中文：关闭当前拼拍弹窗并清理引用。English: Dismisses the active collage dialog and clears its references. */
public final void dismissDialog() {
    // The if guards only dismiss(). The view references and model.running are cleared even when no
    // dialog is open.
    if (dialog != null) dialog.dismiss(); dialog = null; previewView = null; resultView = null; libraryView = null;
    model.running = false;
}

/** 中文：把设计稿 dp 尺寸转换成当前屏幕像素。English: Converts a design-spec dp size to current-screen pixels. */
public final int dpToPx(int dp) { return Math.round(dp * activity.getResources().getDisplayMetrics().density); }

/** 中文：显示底部拼拍弹窗，full 时高度为内容区的九成。English: Shows a bottom collage dialog; full makes it 90% of the content height. */
public final void showDialog(View view, boolean full) {
    // The previous dialog is closed before a new one is created. The window is then sized to the
    // content view's width, and full uses 90% of its height; for example, 2000 px of content gives
    // 1800 px. The sheet is pinned to the bottom with a light dim and resizes for the keyboard.
    dismissDialog(); dialog = new Dialog(activity); dialog.setContentView(view); dialog.show(); var window = dialog.getWindow();
    if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setLayout(content.getWidth(), full ? Math.round(content.getHeight() * 0.9F) : ViewGroup.LayoutParams.WRAP_CONTENT); window.setGravity(Gravity.BOTTOM); window.setDimAmount(0.18F); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); }
    // The listener receives the exact dialog instance it was attached to.
    dialog.setOnDismissListener(new DialogDismissListener(0, this, dialog));
}

/** 中文：展示恢复、新建或查看草稿的动作面板。 * English: Opens the resume action sheet so the user can restore, replace, or inspect the saved draft.  */
public final void showResumeDialog() {
    // The flag is set before showActionSheet, so it stays true even when the sheet is refused
    // because the model is busy or a photo is pending.
    resumePending = true;
    // "恢复当前草稿" maps to an empty runnable, so that choice does no model work itself. The other two
    // entries run model task 0 and view refresh task 0.
    showActionSheet("继续上次拼拍？", new String[]{"恢复当前草稿", "开始新拼拍（原草稿保留）", "查看其他草稿"},
            new Runnable[]{() -> {}, new CollageModelTask(model, 0), new ViewRefreshTask(this, 0)});
}

/** 中文：显示导出设置弹窗， 把默认画质、尺寸和格式选择给用户。 * English: Opens export settings so quality, size, and format defaults become user-selectable.  */
public final void showExportDialog() {
    // Export needs a non-busy state with at least one image; otherwise nothing opens.
    var state = model.messages.getValue(); if (state == null || state.busy || state.images.isEmpty()) return;
    var preferences = model.getApplication();
    boolean png = DraftFiles.readOutputPng(preferences);
    int width = model.exportSettings.size, quality = DraftFiles.collageQuality(preferences);
    // Any width other than 1200 or 3600 falls back to 2400; for example, 0 or 1800 becomes 2400.
    if (width != 1200 && width != 3600) width = 2400;
    // Clamps quality to 60–100; for example, 45 becomes 60 and 120 becomes 100.
    quality = Math.max(60, Math.min(100, quality));
    var view = activity.getLayoutInflater().inflate(R.layout.dialog_home_collage_export, null);
    var formatGroup = (RadioGroup) view.findViewById(R.id.collage_export_format); var widthGroup = (RadioGroup) view.findViewById(R.id.collage_export_width);
    formatGroup.check(png ? R.id.collage_export_format_1 : R.id.collage_export_format_0);
    // widths and widthIds are parallel arrays. The same index links a radio id to its pixel width
    // here and in the start listener.
    int[] widths = {1200, 2400, 3600}, widthIds = {R.id.collage_export_width_0, R.id.collage_export_width_1, R.id.collage_export_width_2};
    widthGroup.check(widthIds[width == 1200 ? 0 : width == 3600 ? 2 : 1]);
    // The bar's progress stores quality minus 60, so quality 85 becomes progress 25.
    var qualityBar = (SeekBar) view.findViewById(R.id.collage_export_quality); qualityBar.setProgress(quality - 60);
    // One runnable is shared by the format and quality listeners. It also runs once right away, so
    // the panel reflects the starting values before the user changes anything.
    var quotePanel = new DispatchRunnable(7, formatGroup, qualityBar, view);
    formatGroup.setOnCheckedChangeListener(new RadioCheckedListener(quotePanel, 0)); qualityBar.setOnSeekBarChangeListener(new ProgressSeekListener(quotePanel, 1)); quotePanel.run();
    view.findViewById(R.id.collage_export_close).setOnClickListener(new CollageActionListener(this, 12));
    view.findViewById(R.id.collage_export_start).setOnClickListener(new CollageExportClickListener(this, widthIds, widthGroup, widths, formatGroup, qualityBar));
    showDialog(view, true);
}

/** 中文：弹出导出结果页，根据成功/失败显示不同名称和按钮。English: Shows the export result sheet with status-appropriate labels and actions. */
public final void showResultDialog(HomeEntry result) {
    // ok comes from result.visible, and export may be null.
    var view = activity.getLayoutInflater().inflate(R.layout.dialog_home_collage_result, null); boolean ok = result.visible; var export = result.target;
    ((TextView) view.findViewById(R.id.collage_result_title)).setText(ok ? "导出成功" : "保存失败"); ((TextView) view.findViewById(R.id.collage_result_title)).setTextColor(ok ? 0xFFFFFFFF : 0xFFFF6D72);
    ((TextView) view.findViewById(R.id.collage_result_message)).setText(result.title);
    var image = (ImageView) view.findViewById(R.id.collage_result_image); var details = (TextView) view.findViewById(R.id.collage_result_details); image.setVisibility(ok ? View.VISIBLE : View.GONE); details.setVisibility(ok ? View.VISIBLE : View.GONE);
    // Details are filled only when ok and export is non-null. If ok comes with a null export, the
    // image and details stay visible but empty.
    if (ok && export != null) {
        int width = export.width;
        Glide.with(activity).load(export.uri).fitCenter().into(image);
        // The resize note appears when the actual width is below the requested one; for example,
        // 2400 px delivered for a 3600 px request.
        details.setText("文件格式  " + export.format + "\n文件名称  " + export.name + "\n实际尺寸  " + width + " × " + export.height + " px\n文件大小  " + Formatter.formatShortFileSize(activity, export.bytes) + "\n保存时间  " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(export.time)) + (width < export.requestedWidth ? "\n长图已自动调整尺寸，完整排版保留。" : "") + "\n草稿和已拍照片保留，可继续编辑。");
    }
    ((TextView) view.findViewById(R.id.collage_result_primary)).setText(ok ? "查看作品" : "重试");
    ((TextView) view.findViewById(R.id.collage_result_share)).setText(ok ? "分享" : "保存草稿并返回");
    ((TextView) view.findViewById(R.id.collage_result_edit)).setText(ok ? "继续编辑" : "调整导出设置");
    ((TextView) view.findViewById(R.id.collage_result_continue)).setText(ok ? "继续拍摄" : "返回编辑");
    // The same four buttons act differently for success and failure because each listener carries
    // ok. resultView is assigned after showDialog, since showDialog's dismissDialog call nulls it.
    view.findViewById(R.id.collage_result_close).setOnClickListener(new CollageActionListener(this, 16)); view.findViewById(R.id.collage_result_primary).setOnClickListener(new ExportClickListener(this, ok, export, 0)); view.findViewById(R.id.collage_result_share).setOnClickListener(new ExportClickListener(this, ok, export, 1)); view.findViewById(R.id.collage_result_edit).setOnClickListener(new ToggleClickListener(this, ok, 0)); view.findViewById(R.id.collage_result_continue).setOnClickListener(new ToggleClickListener(this, ok, 1)); showDialog(view, true); resultView = view;
}

/** 中文：显示拼拍预览弹窗，提供保存、分享、查看结果、设置和继续拍摄入口。English: Displays the collage preview dialog with save, share, result, settings, and continue actions. */
public final void showPreviewDialog() {
    var state = model.messages.getValue(); if (state == null || state.busy) return;
    // An empty image list shows a toast and opens no dialog.
    if (state.images.isEmpty()) { showToast("请先拍摄或添加照片"); return; }
    var view = activity.getLayoutInflater().inflate(R.layout.dialog_home_collage_preview, null);
    // Share is enabled only once state.uri exists, and the result button only once state.export
    // exists.
    view.findViewById(R.id.collage_preview_save).setOnClickListener(new CollageActionListener(this, 2)); view.findViewById(R.id.collage_preview_share).setEnabled(state.uri != null); view.findViewById(R.id.collage_preview_share).setOnClickListener(new CollageActionListener(this, 3)); view.findViewById(R.id.collage_preview_result).setEnabled(state.export != null); view.findViewById(R.id.collage_preview_result).setOnClickListener(new CollageActionListener(this, 4)); view.findViewById(R.id.collage_preview_settings).setOnClickListener(new CollageActionListener(this, 5)); view.findViewById(R.id.collage_preview_continue).setOnClickListener(new CollageActionListener(this, 7));
    // previewView is set after showDialog for the same reason as resultView. Task 3 is then passed
    // through failOperation with an empty message.
    showDialog(view, true); previewView = view; model.failOperation(new HomeCollageTask(model, 3), "");
}

/** 中文：把当前拼拍设置回填到设置表单。 * English: Prefills the settings form from the current collage state. */
public final void showSettingsDialog(boolean addImage) {
    // base.columns is used as a 1-based index into four ids, so it must be 1–4. base.background
    // must be 0–2, because it indexes three ids directly.
    var base = model.messages.getValue(); if (base == null || base.busy) return;
    var text = activity.getLayoutInflater().inflate(R.layout.dialog_home_collage_settings, null);
    int[][] itemIds = {{R.id.collage_columns_0, R.id.collage_columns_1, R.id.collage_columns_2, R.id.collage_columns_3}, {R.id.collage_background_0, R.id.collage_background_1, R.id.collage_background_2}, {R.id.collage_fit_0, R.id.collage_fit_1}};
    var columns = (RadioGroup) text.findViewById(R.id.collage_columns); var background = (RadioGroup) text.findViewById(R.id.collage_background); var fit = (RadioGroup) text.findViewById(R.id.collage_fit);
    columns.check(itemIds[0][base.columns - 1]); background.check(itemIds[1][base.background]); fit.check(itemIds[2][base.fill ? 1 : 0]);
    var target = (EditText) text.findViewById(R.id.collage_target); var title = (EditText) text.findViewById(R.id.collage_title); target.setText(String.valueOf(base.target)); title.setText(base.title);
    // shadow holds the header switch and border the numbering switch. The alignment switch is read
    // from the "home_collage" preferences rather than the state, the same key refreshUi uses for
    // the guide.
    var shadow = (SwitchCompat) text.findViewById(R.id.collage_header); var border = (SwitchCompat) text.findViewById(R.id.collage_numbering); var alignment = (SwitchCompat) text.findViewById(R.id.collage_alignment); shadow.setChecked(base.header); border.setChecked(base.numbering); alignment.setChecked(activity.getSharedPreferences("home_collage", 0).getBoolean("alignment", false));
    var gap = (SeekBar) text.findViewById(R.id.collage_gap); gap.setProgress(base.gap);
    text.findViewById(R.id.collage_settings_cancel).setOnClickListener(new CollageActionListener(this, 1));
    // The save listener receives the base state, every input view, the id table and addImage, and
    // builds the new settings from them.
    text.findViewById(R.id.collage_settings_done).setOnClickListener(new CollageSaveClickListener(this, target, base, itemIds, columns, background, alignment, gap, fit, shadow, border, title, addImage));
    showDialog(text, true);
}

/** 中文：显示草稿库弹窗并在后台加载草稿。 * English: Opens the draft library and loads drafts in the background. */
public final void showLibraryDialog() {
    // Unlike showActionSheet, a busy model or a pending photo is rejected here silently, without a
    // toast.
    if (model.busy || model.hasPendingData()) return;
    var text = activity.getLayoutInflater().inflate(R.layout.dialog_home_collage_library, null);
    // model.running is set only after showDialog, because showDialog's dismissDialog call resets
    // it to false. Task 4 then loads the drafts on the model's executor.
    text.findViewById(R.id.collage_library_close).setOnClickListener(new CollageActionListener(this, 10)); text.findViewById(R.id.collage_library_clear).setOnClickListener(new CollageActionListener(this, 11)); showDialog(text, true); libraryView = text; model.running = true; model.executor.execute(new CollageModelTask(model, 4));
}

/** 中文：按拼拍状态刷新首页面板、进度、对齐参考图与缩略图。 * English: Refreshes the home collage panel, progress, alignment guide, and thumbnails from the collage state. */
public final void refreshUi() {
    root.findViewById(R.id.home_collage_panel).setVisibility(collageActive ? View.VISIBLE : View.GONE);
    root.findViewById(R.id.home_collage_summary).setVisibility(collageActive ? View.VISIBLE : View.GONE);
    ((View) root.findViewById(R.id.home_template).getParent()).setVisibility(collageActive ? View.GONE : View.VISIBLE);
    ((TextView) ((ViewGroup) root.findViewById(R.id.home_more)).getChildAt(1)).setText(collageActive ? "拼拍设置" : "更多");
    ((TextView) ((ViewGroup) root.findViewById(R.id.home_album)).getChildAt(1)).setText(collageActive ? "相册补图" : "相册");
    var alignmentGuide = (ImageView) root.findViewById(R.id.home_collage_alignment);
    // The guide shows only when collage mode is active, the alignment preference is on, and the
    // state holds at least one image.
    var state = model.messages.getValue(); boolean showGuide = collageActive && activity.getSharedPreferences("home_collage", 0).getBoolean("alignment", false) && state != null && !state.images.isEmpty(); alignmentGuide.setVisibility(showGuide ? View.VISIBLE : View.GONE);
    if (showGuide) { Glide.with(activity).load(((CollagePhoto) TextUtils2.getFromEnd(state.images, 1)).uri).fitCenter().into(alignmentGuide); }
    // The guide is updated before this return, so it is hidden even when the panel is inactive or
    // the state is null.
    if (!collageActive || state == null) return;
    String note = state.note; int goal = state.target; var photos = state.images;
    ((TextView) root.findViewById(R.id.home_collage_summary)).setText(state.columns + "列 · 目标" + goal + "张"); ((TextView) root.findViewById(R.id.home_collage_progress)).setText("已拍 " + photos.size() + " / " + goal); var bar = (ProgressBar) root.findViewById(R.id.home_collage_bar); bar.setMax(goal); bar.setProgress(photos.size()); ((TextView) root.findViewById(R.id.home_photo_status)).setText(note.isEmpty() ? "拍满目标张数自动拼图，最多16张" : note); root.findViewById(R.id.home_collage_finish).setEnabled(!state.busy && !photos.isEmpty());
    // The thumbnail strip is rebuilt from scratch on every refresh.
    var container = (LinearLayout) root.findViewById(R.id.home_collage_thumbnails); container.removeAllViews();
    for (int index = 0; index < photos.size(); index++) {
        // Each tile is a 68 dp square with a 4 dp top and 8 dp right margin; at density 2.0 that
        // is 136 px with margins of 8 px and 16 px.
        var item = new FrameLayout(activity); var params = new LinearLayout.LayoutParams(dpToPx(68), dpToPx(68)); params.setMargins(0, dpToPx(4), dpToPx(8), 0); container.addView(item, params);
        var image = new ImageView(activity); item.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); Glide.with(activity).load(((CollagePhoto) photos.get(index)).uri).centerCrop().into(image);
        // The badge number is 1-based, while the click listener receives the 0-based index.
        var badge = new TextView(activity); badge.setText(" " + (index + 1) + " "); badge.setTextColor(0xFFFFFFFF); badge.setBackgroundColor(0xAA101416); item.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        item.setContentDescription("照片 " + (index + 1) + "，点击操作"); item.setOnClickListener(new ItemClickListener(index, 0, this));
    }
    // A trailing "+" tile follows the thumbnails and uses action code 8.
    var append = new TextView(activity); append.setText("＋"); append.setTextColor(0xFFFFFFFF); append.setTextSize(30); append.setGravity(Gravity.CENTER); append.setBackgroundResource(R.drawable.home_settings_segments); container.addView(append, new LinearLayout.LayoutParams(dpToPx(68), dpToPx(68))); append.setOnClickListener(new CollageActionListener(this, 8));
}

/** 中文：调用系统分享面板，并捕获未安装分享应用等异常。English: Opens the system share sheet and safely handles missing share targets. */
public final void shareImage(ExportResult result) {
    // Nothing is shared if the exported file can no longer be opened; that check also reports the
    // failure.
    if (!checkFileExists(result)) return;
    // The MIME type is image/png only when the format is exactly "PNG", and image/jpeg otherwise.
    var intent = new Intent(Intent.ACTION_SEND).setType("PNG".equals(result.format) ? "image/png" : "image/jpeg").putExtra(Intent.EXTRA_STREAM, result.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // Adding ClipData lets the read-permission flag cover the URI once the intent is wrapped in
    // the chooser.
    intent.setClipData(ClipData.newRawUri("完整拼图", result.uri));
    try {
        activity.startActivity(Intent.createChooser(intent, "分享拼图"));
    } catch (ActivityNotFoundException exception) { showToast("未找到可用的分享应用"); }
}

/** 中文：分享或查看前校验导出文件仍可打开，避免使用失效地址。English: Verifies the exported document is still openable before share or result actions continue. */
public final boolean checkFileExists(ExportResult result) {
    // Any exception while opening, or a null descriptor, counts as a missing file. The descriptor
    // is closed at once, since only its existence matters.
    try (var descriptor = activity.getContentResolver().openAssetFileDescriptor(result.uri, "r")) { if (descriptor != null) return true; } catch (Exception ignored) {}
    // On failure the model is sent task 1 with the message, and the same text is also shown as a
    // toast.
    model.failOperation(new HomeCollageTask(model, 1), "图片已不存在，请重新导出"); showToast("图片已不存在，请重新导出"); return false;
}

/** 中文：显示短提示。English: Shows a short toast. */
public final void showToast(String message) {
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
}
}
