/*
 * Creates, saves, reloads and runs batch jobs that either watermark or compress a set of up to 200
 * photos. Each job lives in its own folder under the app's files directory, with a task.json
 * holding the config and the state of each photo. A job is built by createWatermarkTask or
 * createCompressionTask, or reloaded by the id constructor; process then walks pending or failed
 * entries, rewriting task.json and calling publish before and after each photo so progress
 * survives interruption. The kind field picks which item class the untyped items list holds and
 * which branch the instance methods take.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.editor.draft.DraftStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批量任务（水印或压缩）：文件保存在应用私有目录，task.json 记录任务配置与各项状态。
 */
public final class BatchTask {
    /** 0 为批量水印，其他值为批量压缩。 */
    public final int kind;
    /**
     * Application context taken from whatever Context is passed in, so the task keeps no Activity
     * reference; every DraftStore is built from it.
     */
    @NonNull
    public final Context context;
    /**
     * Folder holding task.json plus one DraftStore subfolder per item, named by the item's id; a
     * direct child of batch-watermark or image-compression under getFilesDir().
     */
    @NonNull
    public final File taskDir;
    /**
     * A WatermarkConfig when items hold BatchTaskItem, a CompressionSettings otherwise; the casts
     * in toJson and process rely on this pairing.
     */
    @NonNull
    public final Object config;
    public final long createdAt;
    /**
     * Zero while work remains; process clears it at the start of a run and sets the wall-clock
     * time only when the run leaves no item pending or processing.
     */
    public long finishedAt;
    /**
     * Raw list of BatchTaskItem entries for watermark tasks and WorkRecord entries otherwise;
     * status codes throughout are 0 pending, 1 processing, 2 done and 3 failed.
     */
    @NonNull
    public final ArrayList items = new ArrayList<>();

    /**
     * Starts a fresh watermark task with a random UUID as its id; the folder path is computed but
     * not created here, createWatermarkTask does that.
     */
    public BatchTask(@NonNull Context context, @NonNull WatermarkConfig config) throws IOException {
        kind = 0;
        this.context = context.getApplicationContext();
        this.config = config.copy();
        taskDir = watermarkTaskDir(context, UUID.randomUUID().toString());
        createdAt = System.currentTimeMillis();
    }

    /**
     * Compression counterpart of the constructor above, with the task folder placed under
     * image-compression.
     */
    public BatchTask(@NonNull Context context, @NonNull CompressionSettings config) throws IOException {
        kind = 1;
        this.context = context.getApplicationContext();
        this.config = config.copy();
        taskDir = compressionTaskDir(context, UUID.randomUUID().toString());
        createdAt = System.currentTimeMillis();
    }

    /**
     * Validates the config and batch size, creates the task folder, names each item from the
     * provider's display name and writes task.json before returning, so a returned task already
     * exists on disk.
     */
    public static BatchTask createWatermarkTask(@NonNull Application application, @NonNull WatermarkConfig config, @NonNull ArrayList<String> uris) throws IOException, JSONException {
        config.validate();
        // A batch of 0 or 201 URIs is rejected before anything is written; 1 and 200 are both
        // accepted.
        if (uris.isEmpty() || uris.size() > 200) throw new IOException("每批请选择 1–200 张照片");
        BatchTask task = new BatchTask(application, config);
        // mkdirs returns false on failure and also when the folder already exists; either case
        // aborts creation.
        if (!task.taskDir.mkdirs()) throw new IOException("无法创建批量任务，请检查存储空间");
        for (int index = 0; index < uris.size(); ++index) {
            String uri = uris.get(index);
            // index is passed so a photo without a readable display name falls back to a 1-based
            // label, for example 照片 3 for index 2.
            BatchTaskItem item = new BatchTaskItem(uri, watermarkDisplayName(application, uri, index));
            task.items.add(item);
        }
        task.saveTask();
        return task;
    }

    /**
     * Same steps as createWatermarkTask, but with WorkRecord items and the compression folder.
     */
    public static BatchTask createCompressionTask(@NonNull Application application, @NonNull CompressionSettings config, @NonNull ArrayList<String> uris) throws IOException, JSONException {
        config.validate();
        if (uris.isEmpty() || uris.size() > 200) throw new IOException("每批请选择 1–200 张照片");
        BatchTask task = new BatchTask(application, config);
        if (!task.taskDir.mkdirs()) throw new IOException("无法创建批量任务，请检查存储空间");
        for (int index = 0; index < uris.size(); ++index) {
            String uri = uris.get(index);
            WorkRecord item = new WorkRecord(uri, compressionDisplayName(application, uri, index));
            task.items.add(item);
        }
        task.saveTask();
        return task;
    }

    /**
     * Reloads a saved task: kind 1 reads a compression task, any other kind a watermark task. Item
     * count, ids and status range are checked, and any mismatch throws IOException, so no task
     * object is produced from a malformed file.
     */
    public BatchTask(@NonNull Application application, @NonNull String taskId, int kind) throws IOException, JSONException {
        this.kind = kind;
        this.context = application.getApplicationContext();
        switch (kind) {
            case 1: {
                taskDir = compressionTaskDir(application, taskId);
                JSONObject object = DraftStore.readJson(new File(taskDir, "task.json"));
                config = CompressionSettings.fromJson(object.getJSONObject("config"));
                createdAt = object.getLong("created");
                finishedAt = object.optLong("finished");
                JSONArray array = object.getJSONArray("items");
                // Same 1–200 limit as at creation, so an empty or oversized items array is
                // refused.
                if (array.length() < 1 || array.length() > 200) throw new IOException("批量任务数量无效");
                HashSet<String> ids = new HashSet<>();
                for (int index = 0; index < array.length(); ++index) {
                    JSONObject row = array.getJSONObject(index);
                    WorkRecord item = new WorkRecord(row.getString("uri"), row.getString("name"));
                    item.draftId = row.getString("id");
                    // The id becomes a subfolder name under taskDir, so it must pass the task-id
                    // pattern; a duplicate would make two items share one DraftStore folder.
                    requireCompressTaskId(item.draftId);
                    if (!ids.add(item.draftId)) throw new IOException("任务记录重复");
                    // JSON keys map onto WorkRecord fields: originalBytes to updatedAt,
                    // originalWidth to columnCount, originalHeight to sortOrder, error to title,
                    // status to photoTarget, output to state; missing optional keys read as 0 or
                    // an empty string.
                    item.updatedAt = row.optLong("originalBytes");
                    item.columnCount = row.optInt("originalWidth");
                    item.sortOrder = row.optInt("originalHeight");
                    item.title = row.optString("error");
                    item.note = row.optString("note");
                    item.photoTarget = row.getInt("status");
                    if (item.photoTarget < 0 || item.photoTarget > 3) throw new IOException("任务状态无效");
                    // 中断时处理中的项目恢复为待处理
                    if (item.photoTarget == 1) item.photoTarget = 0;
                    // optJSONObject yields null when the item has no output key, which is how
                    // toJson stores an item without an export.
                    item.state = row.optJSONObject("output");
                    items.add(item);
                }
                break;
            }
            default: {
                taskDir = watermarkTaskDir(application, taskId);
                JSONObject object = DraftStore.readJson(new File(taskDir, "task.json"));
                config = WatermarkConfig.fromJson(object.getJSONObject("config"));
                createdAt = object.getLong("created");
                finishedAt = object.optLong("finished");
                JSONArray array = object.getJSONArray("items");
                if (array.length() < 1 || array.length() > 200) throw new IOException("批量任务数量无效");
                HashSet<String> ids = new HashSet<>();
                for (int index = 0; index < array.length(); ++index) {
                    JSONObject row = array.getJSONObject(index);
                    BatchTaskItem item = new BatchTaskItem(row.getString("uri"), row.getString("name"));
                    item.id = row.getString("id");
                    requireWatermarkTaskId(item.id);
                    if (!ids.add(item.id)) throw new IOException("任务记录重复");
                    item.exif = row.optString("exif");
                    item.error = row.optString("error");
                    item.note = row.optString("note");
                    item.status = row.getInt("status");
                    if (item.status < 0 || item.status > 3) throw new IOException("任务状态无效");
                    // 中断时处理中的项目恢复为待处理
                    if (item.status == 1) item.status = 0;
                    item.output = row.optJSONObject("output");
                    items.add(item);
                }
                break;
            }
        }
    }

    /**
     * Serialises the task as version 1 with created, finished, config and one object per item;
     * org.json drops a key whose value is null, so an item without output gets no output key.
     */
    @NonNull
    public final JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        switch (kind) {
            case 0:
                for (Object entry : items) {
                    BatchTaskItem item = (BatchTaskItem) entry;
                    array.put(new JSONObject()
                            .put("id", item.id).put("uri", item.uri).put("name", item.name)
                            .put("exif", item.exif).put("status", item.status)
                            .put("error", item.error).put("note", item.note).put("output", item.output));
                }
                return new JSONObject().put("version", 1).put("created", createdAt)
                        .put("finished", finishedAt).put("config", ((WatermarkConfig) config).toJson())
                        .put("items", array);
            default:
                for (Object entry : items) {
                    WorkRecord item = (WorkRecord) entry;
                    array.put(new JSONObject()
                            .put("id", item.draftId).put("uri", item.rootPath).put("name", item.displayName)
                            .put("originalBytes", item.updatedAt).put("originalWidth", item.columnCount)
                            .put("originalHeight", item.sortOrder).put("status", item.photoTarget)
                            .put("error", item.title).put("note", item.note).put("output", item.state));
                }
                return new JSONObject().put("version", 1).put("created", createdAt)
                        .put("finished", finishedAt).put("config", ((CompressionSettings) config).toJson())
                        .put("items", array);
        }
    }

    /**
     * Rewrites task.json through DraftStore.writeJson; process and replaceSource call it after
     * every state change, which is what lets the loading constructor resume a run.
     */
    public final void saveTask() throws IOException, JSONException {
        DraftStore.writeJson(new File(taskDir, "task.json"), toJson());
    }

    /**
     * Each item's working files sit in a DraftStore rooted at taskDir plus the item id, so
     * reopening it for the same item finds an earlier source copy or export.
     */
    @NonNull
    public DraftStore watermarkStore(@NonNull BatchTaskItem item) throws IOException {
        return new DraftStore(context, new File(taskDir, item.id));
    }

    @NonNull
    public DraftStore compressionStore(@NonNull WorkRecord item) throws IOException {
        return new DraftStore(context, new File(taskDir, item.draftId));
    }

    /**
     * Runs items in status 0, or only those in status 3 when failedOnly is true, one at a time on
     * the calling thread; canceled is polled before each item and publish runs after every save so
     * observers can refresh from items.
     */
    public final void process(boolean failedOnly, @NonNull BooleanSupplier canceled, @NonNull Runnable publish) throws IOException, JSONException {
        switch (kind) {
            case 0: {
                WatermarkConfig config = (WatermarkConfig) this.config;
                ArrayList<BatchTaskItem> pending = new ArrayList<>();
                for (Object entry : items) {
                    BatchTaskItem item = (BatchTaskItem) entry;
                    // Pending entries are collected up front, so an item that fails during this
                    // run is not retried in the same call.
                    if (item.status == (failedOnly ? 3 : 0)) pending.add(item);
                }
                // Clearing finishedAt marks the task unfinished on disk as soon as the first item
                // is saved.
                finishedAt = 0;
                int done = 0;
                for (BatchTaskItem item : pending) {
                    if (canceled.getAsBoolean()) break;
                    Bitmap preview = null;
                    // The item is saved as processing before any work, so if the process dies
                    // mid-photo, reloading resets it to pending.
                    item.status = 1;
                    item.error = "";
                    finishedAt = 0;
                    saveTask();
                    publish.run();
                    try {
                        DraftStore store = watermarkStore(item);
                        // store.second must exist as a directory before the source copy and export
                        // are written into the store.
                        if (!((File) store.second).isDirectory() && !((File) store.second).mkdirs()) throw new IOException("存储空间不足，无法创建文件");
                        // A non-null export means this photo was rendered in an earlier run, so
                        // copying, EXIF reading and rendering are skipped and only the result is
                        // recorded.
                        StoredImage info = store.loadExport();
                        if (info == null) {
                            // The source is copied from the content URI into store.third only when
                            // no local copy exists, so a retry reuses the earlier copy.
                            if (!((File) store.third).isFile()) store.saveSource(Uri.parse(item.uri));
                            String taken = "";
                            // An exception while reading EXIF leaves taken as the empty string
                            // instead of failing the item.
                            try {
                                taken = new ExifInterface(((File) store.third).getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                            } catch (IOException | RuntimeException ignored) {}
                            item.exif = taken;
                            // When timeMode is 0 and the EXIF time cannot be resolved, the photo
                            // is still processed and only a note is attached.
                            if (config.timeMode == 0 && config.resolveTime(taken).isEmpty())
                                item.note = "EXIF 缺失或无效，已隐藏拍摄时间";
                            else item.note = "";
                            preview = BitmapUtils.loadOrientedBitmap((File) store.third, false);
                            Bitmap output = WatermarkImageUtils.applyWatermark(context, preview, config, item.exif);
                            // output is recycled right after export, even if export throws; the
                            // decoded preview is recycled in the outer finally.
                            try {
                                info = store.exportBitmap(output, new EditState(), config.png, config.quality);
                            } finally {
                                output.recycle();
                            }
                        }
                        item.output = info.toJson();
                        item.status = 2;
                    } catch (Exception | OutOfMemoryError error) {
                        item.status = 3;
                        item.error = watermarkErrorMessage(error);
                    } finally {
                        if (preview != null) preview.recycle();
                    }
                    ++done;
                    saveTask();
                    publish.run();
                }
                // finishedAt is set only when no cancel cut the loop short and no item is still 0
                // or 1. Example: 5 items, 2 failed, failedOnly true gives 2 pending; if cancel
                // stops after the first, done is 1, not 2, so finishedAt stays 0.
                boolean allHandled = done == pending.size();
                if (allHandled && items.stream().noneMatch(entry -> ((BatchTaskItem) entry).status == 0)
                        && items.stream().noneMatch(entry -> ((BatchTaskItem) entry).status == 1))
                    finishedAt = System.currentTimeMillis();
                saveTask();
                publish.run();
                return;
            }
            default: {
                // Same per-item protocol as the watermark branch, also recording the original
                // file's byte size and oriented width and height.
                CompressionSettings config = (CompressionSettings) this.config;
                ArrayList<WorkRecord> pending = new ArrayList<>();
                for (Object entry : items) {
                    WorkRecord item = (WorkRecord) entry;
                    if (item.photoTarget == (failedOnly ? 3 : 0)) pending.add(item);
                }
                finishedAt = 0;
                int done = 0;
                for (WorkRecord item : pending) {
                    if (canceled.getAsBoolean()) break;
                    item.photoTarget = 1;
                    item.title = "";
                    finishedAt = 0;
                    saveTask();
                    publish.run();
                    Bitmap source = null;
                    try {
                        DraftStore store = compressionStore(item);
                        if (!((File) store.second).isDirectory() && !((File) store.second).mkdirs()) throw new IOException("存储空间不足，无法创建文件");
                        StoredImage info = store.loadExport();
                        // Size and dimensions are read from an existing source copy, so they are
                        // filled in even when the earlier export is reused below.
                        if (((File) store.third).isFile()) {
                            item.updatedAt = ((File) store.third).length();
                            int[] size = BitmapUtils.getOrientedSize((File) store.third);
                            item.columnCount = size[0];
                            item.sortOrder = size[1];
                        }
                        if (info == null) {
                            if (!((File) store.third).isFile()) store.saveSource(Uri.parse(item.rootPath));
                            item.updatedAt = ((File) store.third).length();
                            int[] size = BitmapUtils.getOrientedSize((File) store.third);
                            item.columnCount = size[0];
                            item.sortOrder = size[1];
                            // renderSourceBitmap builds the bitmap to export from the local copy
                            // and config; source is recycled in the finally below.
                            source = DraftFiles.renderSourceBitmap((File) store.third, config);
                            info = store.exportBitmap(source, new EditState(), config.png, config.quality);
                            item.note = info.bytes >= item.updatedAt ? "输出未减小体积；原图保留" : "";
                        }
                        // Compares export size with the original. Example: a 2,000,000-byte
                        // original and a 2,100,000-byte export give the 输出未减小体积 note; an original
                        // size of 0 never does.
                        item.note = item.updatedAt > 0
                                && info.bytes >= item.updatedAt ? "输出未减小体积；原图保留" : "";
                        item.state = info.toJson();
                        item.photoTarget = 2;
                    } catch (Exception | OutOfMemoryError error) {
                        item.photoTarget = 3;
                        item.title = compressionErrorMessage(error);
                    } finally {
                        if (source != null) source.recycle();
                    }
                    ++done;
                    saveTask();
                    publish.run();
                }
                boolean allHandled = done == pending.size();
                if (allHandled && items.stream().noneMatch(entry -> ((WorkRecord) entry).photoTarget == 0)
                        && items.stream().noneMatch(entry -> ((WorkRecord) entry).photoTarget == 1))
                    finishedAt = System.currentTimeMillis();
                saveTask();
                publish.run();
                return;
            }
        }
    }

    /**
     * The id is checked before it is joined to a path, so a reloaded id stays one folder inside
     * batch-watermark.
     */
    public static File watermarkTaskDir(@NonNull Context context, @NonNull String taskId) throws IOException {
        requireWatermarkTaskId(taskId);
        return new File(new File(context.getFilesDir(), "batch-watermark"), taskId);
    }

    public static File compressionTaskDir(@NonNull Context context, @NonNull String taskId) throws IOException {
        requireCompressTaskId(taskId);
        return new File(new File(context.getFilesDir(), "image-compression"), taskId);
    }

    public static void requireWatermarkTaskId(@Nullable String id) throws IOException {
        // Accepts exactly 36 characters of lowercase hex digits and hyphens, the length and
        // alphabet of UUID.randomUUID().toString(); slashes and dots are excluded, so the id is
        // always a single path component.
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("任务标识无效");
    }

    public static void requireCompressTaskId(@Nullable String id) throws IOException {
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("任务标识无效");
    }

    /**
     * Maps a failure to the item's error text: OutOfMemoryError, SecurityException and
     * FileNotFoundException get fixed messages, anything else its own message, or a generic one
     * when that is null.
     */
    @NonNull
    public static String watermarkErrorMessage(@NonNull Throwable error) {
        if (error instanceof OutOfMemoryError) return "内存不足，请关闭其他应用后重试";
        if (error instanceof SecurityException) return "照片访问授权已失效，请重新授权后重试";
        if (error instanceof FileNotFoundException) return "文件已删除或无法读取";
        String message = error.getMessage();
        return message == null ? "处理失败，请检查文件和剩余空间后重试" : message;
    }

    /**
     * Same mapping, used for the error text of compression items.
     */
    @NonNull
    public static String compressionErrorMessage(@NonNull Throwable error) {
        if (error instanceof OutOfMemoryError) return "内存不足，请关闭其他应用后重试";
        if (error instanceof SecurityException) return "照片访问授权已失效，请重新授权后重试";
        if (error instanceof FileNotFoundException) return "文件已删除或无法读取";
        String message = error.getMessage();
        return message == null ? "处理失败，请检查文件和剩余空间后重试" : message;
    }

    /**
     * Asks the content provider for DISPLAY_NAME; a null cursor, an empty result, a null column or
     * any exception falls back to 照片 followed by index + 1.
     */
    @NonNull
    public static String watermarkDisplayName(@NonNull Context context, @NonNull String uriText, int index) {
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(uriText),
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {}
        return "照片 " + (index + 1);
    }

    /**
     * Compression twin of watermarkDisplayName, with the same fallback.
     */
    @NonNull
    public static String compressionDisplayName(@NonNull Context context, @NonNull String uriText, int index) {
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(uriText),
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
        } catch (Exception ignored) {}
        return "照片 " + (index + 1);
    }

    /**
     * Swaps the photo behind a failed item. If the old item already has an export, it is marked
     * done instead and uri is ignored. Otherwise a new item for uri is built, its source is copied
     * and test-decoded, and it takes the old item's place, still failed, so a failedOnly run of
     * process picks it up.
     */
    public final void replaceSource(@NonNull Uri uri, int index) throws IOException, JSONException {
        switch (kind) {
            case 0: {
                // Out-of-range indexes and items not in status 3 are both rejected with the same
                // message.
                if (index < 0 || index >= items.size() || ((BatchTaskItem) items.get(index)).status != 3)
                    throw new IOException("只能更换失败项的照片");
                BatchTaskItem item = (BatchTaskItem) items.get(index);
                StoredImage exported = watermarkStore(item).loadExport();
                if (exported != null) {
                    item.output = exported.toJson();
                    item.status = 2;
                    item.error = "";
                    saveTask();
                } else {
                    BatchTaskItem next = new BatchTaskItem(uri.toString(),
                            watermarkDisplayName(context, uri.toString(), index));
                    DraftStore store = watermarkStore(next);
                    store.saveSource(uri);
                    // Decoding and at once recycling the copied source makes an undecodable file
                    // throw here, before items is changed.
                    BitmapUtils.loadOrientedBitmap((File) store.third, true).recycle();
                    next.status = 3;
                    next.error = "源图已更换，等待重试";
                    items.set(index, next);
                    // If saving fails, the old item is put back so the in-memory list keeps
                    // matching task.json.
                    try {
                        saveTask();
                    } catch (IOException | JSONException error) {
                        items.set(index, item);
                        throw error;
                    }
                }
                return;
            }
            default: {
                // Same replacement rules as the watermark branch, with photoTarget as the status
                // and title as the error text.
                if (index < 0 || index >= items.size() || ((WorkRecord) items.get(index)).photoTarget != 3)
                    throw new IOException("只能更换失败项的照片");
                WorkRecord item = (WorkRecord) items.get(index);
                StoredImage exported = compressionStore(item).loadExport();
                if (exported != null) {
                    item.state = exported.toJson();
                    item.photoTarget = 2;
                    item.title = "";
                    saveTask();
                } else {
                    WorkRecord next = new WorkRecord(uri.toString(),
                            compressionDisplayName(context, uri.toString(), index));
                    DraftStore store = compressionStore(next);
                    store.saveSource(uri);
                    BitmapUtils.loadOrientedBitmap((File) store.third, true).recycle();
                    next.photoTarget = 3;
                    next.title = "源图已更换，等待重试";
                    items.set(index, next);
                    try {
                        saveTask();
                    } catch (IOException | JSONException error) {
                        items.set(index, item);
                        throw error;
                    }
                }
                return;
            }
        }
    }
}
