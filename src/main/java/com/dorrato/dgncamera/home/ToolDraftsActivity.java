/*
 * Lists local drafts and lets the user restore or delete them, with all disk work run on one
 * single-thread worker and results passed back through post(), which runs them on the UI thread
 * only while the activity is alive. The loading flag (a listing in progress) and the busy flag
 * (confirm, clean or restore in progress) each make refresh, confirm, clean and restore return
 * early, so one operation runs at a time. Deletion takes two stages: confirm() lists the drafts
 * again and asks the user, then clean() checks each target against its listed state before
 * deleting. showCleanResult() stores a notice that the following refresh shows in the status line.
 */
package com.dorrato.dgncamera.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import welvevan.AdStrategyParser;

public final class ToolDraftsActivity extends AdPageActivity {
    /**
     * One thread, so queued listing, cleaning and restore tasks run in the order they were
     * submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The current list that the adapter displays, replaced only on the UI thread when a refresh
     * completes.
     */
    public final ArrayList<DraftItem> rows = new ArrayList<>();
    private final DraftListAdapter adapter = new DraftListAdapter(this);
    /**
     * active is true between onResume and onStop; a confirm dialog or restore launch that finishes
     * while the screen is stopped is skipped.
     */
    public boolean active, loading, busy;
    /**
     * Each refresh takes a new value; a listing result whose value no longer matches is discarded.
     */
    public int generation;
    /**
     * A message carried into the next refresh's status line and cleared once shown.
     */
    public String notice = "";

    /**
     * The page key comes from this class's name through AdStrategyParser.toPageKey.
     */
    @Override public String adPageKey() {
        return AdStrategyParser.toPageKey(ToolDraftsActivity.class.getName());
    }

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_tool_drafts);
        ListView list = findViewById(R.id.drafts_list);
        list.setAdapter(adapter);
        findViewById(R.id.drafts_back).setOnClickListener(v -> finish());
        findViewById(R.id.drafts_refresh).setOnClickListener(v -> refresh());
        // A null selection means every draft is considered for cleaning.
        findViewById(R.id.drafts_clean_all).setOnClickListener(v -> confirm(null));
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false); View root = findViewById(R.id.drafts_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> { Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()); v.setPadding(s.left, s.top, s.right, s.bottom); return insets; });
        // Light appearance off means the bar icons are drawn light.
        WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightStatusBars(false); WindowCompat.getInsetsController(getWindow(), root).setAppearanceLightNavigationBars(false);
    }

    /**
     * Lists again each time the screen returns to the front, so drafts changed elsewhere are read
     * fresh.
     */
    @Override public void onResume() { super.onResume(); active = true; refresh(); }
    @Override public void onStop() { active = false; super.onStop(); }
    /**
     * Bumping generation makes a pending refresh result be ignored; shutdown accepts no new tasks,
     * and tasks already queued post only if the activity is still alive.
     */
    @Override public void onDestroy() { generation++; worker.shutdown(); super.onDestroy(); }

    /**
     * Runs on the UI thread and drops the action once the activity is finishing or destroyed.
     */
    private void post(Runnable runnable) {
        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) runnable.run(); });
    }

    private void refresh() {
        // Returns at once while any operation runs. Otherwise it marks loading and calls update(),
        // which disables the buttons and shows the reading message before the listing starts.
        if (busy || loading) return; loading = true; final int g = ++generation; update();
        worker.execute(() -> {TextListHolder result = BitmapUtils.listDrafts(this); post(() -> {
            // Results of an outdated refresh are dropped.
            if (g != generation) return; loading = false; rows.clear(); rows.addAll(result.items);
            ((TextView) findViewById(R.id.drafts_summary)).setText(summary(rows));
            // Joins the carried notice with the listing's own message: notice "A" and text "B"
            // give "A\nB", either alone shows by itself, and both empty hide the status.
            String message = notice; notice = ""; status(result.text.isEmpty() ? message : message + (message.isEmpty() ? "" : "\n") + result.text);
            // The empty placeholder appears only when there are no rows and the listing reported
            // no message.
            findViewById(R.id.drafts_empty).setVisibility(rows.isEmpty() && result.text.isEmpty() ? View.VISIBLE : View.GONE); update();
        });});
    }

    /**
     * Adds the sizes of measured items and counts unmeasured ones separately: items of 1 MB and 2
     * MB plus one unmeasured give three drafts, about 3 MB, and a second line for the one
     * unmeasured item.
     */
    public String summary(List<DraftItem> list) {
        long known = 0; int unknown = 0;
        for (DraftItem item : list) if (item.measured) known += item.sizeBytes; else unknown++;
        return list.size() + " 项本地草稿 · " + Formatter.formatFileSize(this, known) + (unknown > 0 ? "\n另有 " + unknown + " 项占用无法统计" : "");
    }

    public void update() {
        // A row counts as cleanable only if it is measured and not in use. Clean-all needs idle
        // state and at least one such row, refresh needs idle state, and the adapter is told to
        // redraw rows.
        boolean idle = !busy && !loading; int cleanable = 0; for (DraftItem item : rows) cleanable += item.inUse || !item.measured ? 0 : 1;
        findViewById(R.id.drafts_clean_all).setEnabled(idle && cleanable > 0); findViewById(R.id.drafts_refresh).setEnabled(idle); adapter.notifyDataSetChanged();
        // The reading message is set only while loading; otherwise the status text is left as it
        // is.
        if (loading) status("正在读取草稿与统计实际占用…");
    }

    /**
     * An empty text hides the status view.
     */
    public void status(String text) {
        TextView s = findViewById(R.id.drafts_status); s.setText(text); s.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Lists drafts again on the worker instead of trusting rows, keeps only the selected type and
     * id when a row was chosen, and counts in-use or unmeasured matches as blocked.
     */
    private void confirm(DraftItem selected) {
        if (busy || loading) return; busy = true; update();
        worker.execute(() -> {
            TextListHolder fresh = BitmapUtils.listDrafts(this); ArrayList<DraftItem> cleanable = new ArrayList<>();
            int blocked = 0; for (DraftItem item : fresh.items) {
                if (selected != null && (!selected.type.equals(item.type) || !selected.id.equals(item.id))) continue;
                if (item.inUse || !item.measured) blocked++; else cleanable.add(item);
            }
            // Effectively final copy of the blocked count for the lambdas below.
            int skipped = blocked;
            post(() -> {
                // busy is cleared before any dialog so that clean() can set it again; nothing is
                // shown if the screen has stopped meanwhile.
                busy = false; update(); if (!active) return;
                // With nothing to clean, the notice is set and a refresh shows it.
                if (cleanable.isEmpty()) { notice = "没有可清理的目标草稿；当前使用中或无法统计的项目已跳过"; refresh(); return; }
                long size = 0; for (DraftItem item : cleanable) size += item.sizeBytes;
                ArrayList<DraftItem> targets = cleanable;
                // The message gives the count (or the single draft's title), total size, skipped
                // count and any listing message. The first button's runnable starts clean() with
                // these targets and the skipped count.
                WatermarkImageUtils.showEditorDialog(this, selected == null ? "清理全部可清理草稿？" : "清理这份草稿？",
                        (selected == null ? cleanable.size() + " 项草稿" : cleanable.get(0).title) + "，占用 " + Formatter.formatFileSize(this, size)
                                + "。\n已保存作品和原照片保留；未完成的修改、图层及源帧将丢失。"
                                + (skipped > 0 ? "\n跳过 " + skipped + " 项当前首页拼拍或无法统计的草稿。" : "")
                                + (fresh.text.isEmpty() ? "" : "\n" + fresh.text), null,
                        new String[]{"确认清理", "取消"}, new Runnable[]{() -> clean(targets, skipped), null});
            });
        });
    }

    /**
     * blocked is the count skipped during confirmation and is added to the final skipped total.
     */
    private void clean(ArrayList<DraftItem> targets, int blocked) {
        if (busy || loading) return; busy = true; update(); status("正在清理目标草稿…");
        worker.execute(() -> {
            // seen keys items by type/id so a duplicated target is handled only once.
            SelectionState r = new SelectionState(); HashSet<String> seen = new HashSet<>();
            for (DraftItem item : targets) {
                String type = item.type, id = item.id, title = item.title;
                if (!seen.add(type + "/" + id)) continue;
                try {
                    // A draft currently used by the home collage counts as skipped, not deleted.
                    if (BitmapUtils.isCurrentHomeCollage(this, type, id)) { r.blocked++; continue; }
                    // A type outside DRAFT_DIRS throws and counts as a failure; a draft whose
                    // directory is already gone counts as skipped.
                    if (!Arrays.asList(DraftFiles.DRAFT_DIRS).contains(type)) throw new IOException("草稿类型无效"); File dir = DraftFiles.draftDir(new File(getFilesDir(), type), id); if (!dir.exists()) { r.blocked++; continue; }
                    // Only delete when the draft is unchanged since it was listed.
                    String marker = type.equals("collage-drafts") ? "state.json" : type.equals("batch-watermark")||type.equals("image-compression") ? "task.json" : "work.json";
                    // File.lastModified gives 0 for a missing marker, so a removed marker, a
                    // changed timestamp or a different disk usage all count as skipped with an
                    // error line.
                    if (!item.measured || new File(dir, marker).lastModified() != item.modifiedTime || DraftFiles.diskUsage(dir) != item.sizeBytes) { r.blocked++; r.errors.add(title + "：数据已变化或无法统计，请刷新后重试"); continue; }
                    BitmapUtils.deleteDraft(this, item); r.cleaned++;
                } catch (Exception e) { r.failed++; r.errors.add(title + "：" + BatchTask.compressionErrorMessage(e)); }
            }
            post(() -> showCleanResult(r, blocked));
        });
    }

    /**
     * For example, 2 cleaned, 1 skipped here and 1 skipped at confirmation give "2 cleaned · 2
     * skipped"; each error goes on its own line. busy is cleared first so the refresh that shows
     * the notice is not rejected.
     */
    public void showCleanResult(SelectionState r, int blocked) {
        busy = false; notice = "已清理 " + r.cleaned + " 项 · 跳过 " + (r.blocked + blocked) + " 项 · 失败 " + r.failed + " 项";
        for (String e : r.errors) notice = notice + "\n" + e; refresh();
    }

    /**
     * Finds the draft again by type and id. A missing draft, or one that is not restorable (with
     * its note as the message), throws, and the error goes to status. The intent is built on the
     * worker and started on the UI thread only while active.
     */
    private void restore(DraftItem item) {
        if (busy || loading) return; busy = true; update(); status("正在检查草稿…");
        worker.execute(() -> {
            try { DraftItem found = null; for (DraftItem x : BitmapUtils.listDrafts(this).items) if (x.type.equals(item.type) && x.id.equals(item.id)) { found = x; break; }
                if (found == null) throw new IOException("草稿已被清理，请刷新列表"); if (!found.restorable) throw new IOException(found.note);
                Intent intent = DraftFiles.openIntent(this, found.type, found.id); post(() -> { busy = false; update(); if (!active) return; try { startActivity(intent); } catch (Exception e) { status("无法打开原任务：".concat(BatchTask.compressionErrorMessage(e))); } });
            } catch (Exception e) { post(() -> { busy = false; update(); status(BatchTask.compressionErrorMessage(e)); }); }
        });
    }

    // Entry points for the adapter, listener, runnable and task classes of this package.
    static ArrayList<DraftItem> getRows(ToolDraftsActivity activity) { return activity.rows; }

    static boolean isBusy(ToolDraftsActivity activity) { return activity.busy; }

    static boolean isLoading(ToolDraftsActivity activity) { return activity.loading; }

    /**
     * restore, openDraft and restoreDraftTask all lead to the same restore path.
     */
    static void restore(ToolDraftsActivity activity, DraftItem item) { activity.restore(item); }

    /** A row's clean asks for confirmation first. */
    static void clean(ToolDraftsActivity activity, DraftItem item) { activity.confirm(item); }

    static void onBackClick(ToolDraftsActivity activity, View view) { activity.finish(); }

    static void onRefreshClick(ToolDraftsActivity activity, View view) { activity.refresh(); }

    static void onCleanAllClick(ToolDraftsActivity activity, View view) { activity.confirm(null); }

    static void openDraft(ToolDraftsActivity activity, DraftItem item) { activity.restore(item); }

    /**
     * deleteDraft, prepareConfirm and clean all start confirmation for one draft.
     */
    static void deleteDraft(ToolDraftsActivity activity, DraftItem item) { activity.confirm(item); }

    static void prepareConfirm(ToolDraftsActivity activity, DraftItem item) { activity.confirm(item); }

    static void restoreDraftTask(ToolDraftsActivity activity, DraftItem item) { activity.restore(item); }

    /**
     * Same handling as the error branch inside restore(): clear busy, refresh the buttons, then
     * show the message.
     */
    static void showRestoreError(ToolDraftsActivity activity, Exception error) {
        activity.busy = false;
        activity.update();
        activity.status(BatchTask.compressionErrorMessage(error));
    }

    /**
     * Unlike post(), runs the action on the calling thread, with only the liveness check.
     */
    static void postRunnable(ToolDraftsActivity activity, Runnable runnable) {
        if (!activity.isFinishing() && !activity.isDestroyed()) runnable.run();
    }

    /**
     * Same steps as the success branch inside restore(), with launch errors shown in status.
     */
    static void launchEditor(ToolDraftsActivity activity, Intent intent) {
        activity.busy = false;
        activity.update();
        if (!activity.active) return;
        try { activity.startActivity(intent); } catch (Exception e) { activity.status("无法打开原任务：".concat(BatchTask.compressionErrorMessage(e))); }
    }

    /**
     * Forwards to showCleanResult, which sums the two skip counts and refreshes.
     */
    public static void onSelectionChanged(ToolDraftsActivity activity, int blocked, SelectionState result) { activity.showCleanResult(result, blocked); }
}
