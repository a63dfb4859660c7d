/*
 * Runs one background job against a view model, picked by the integer kind given at construction.
 * The jobs load, edit and save album collage and GIF drafts, export the home collage to the system
 * photo library, copy, delete and switch home drafts, and delete a watermark image asset. The
 * constructor only stores its three values, and run() casts model and arg to the types the chosen
 * branch expects, so a caller must pair kind, model and arg correctly or a ClassCastException
 * results. Several branches snapshot model or session state before a write, restore it if the
 * write throws, and then rethrow. Any throwable leaves run() unwrapped through sneakyThrow.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AtomicFile;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import textutil.TextUtils2;

public final class BackgroundTaskRunner implements JsonIoAction, ThrowingTask, JsonIoCallback, JsonIoAction2 {
    /**
     * Selects the branch in run(): 0 to 9 pick a specific job, and any other value deletes a
     * watermark asset.
     */
    public final int kind;
    public final AndroidViewModel model;
    /**
     * Job input, whose type depends on kind: a draft name String, a CollageConfig, a list of
     * paths, a GifConfig, ExportSettings, a list of draft names, a draft File, or an asset name.
     */
    public final Object arg;

    public BackgroundTaskRunner(AndroidViewModel model, Object arg, int kind) {
        this.kind = kind;
        this.model = model;
        this.arg = arg;
    }

    /**
     * Duplicates the draft directory named by arg into a new directory with a random UUID name. It
     * reads state.json, copies each listed photo and writes an edited state.json. The photo count
     * is checked before mkdirs, so an over-limit draft leaves no empty directory behind, and any
     * failure after mkdirs removes the new directory and rethrows.
     */
    private void copyDraft() throws IOException, JSONException {
        HomeCollageModel model = (HomeCollageModel) this.model;
        String name = (String) arg;
        File source = DraftFiles.childDir(model.draftsDir(), name);
        File target =
                DraftFiles.childDir(model.draftsDir(), UUID.randomUUID().toString());
        JSONObject json = new JSONObject(
                new String(new AtomicFile(new File(source, "state.json")).readFully(),
                        StandardCharsets.UTF_8));
        JSONArray photos = json.getJSONArray("photos");
        // Caps a draft at 16 photos, the same limit the album collage branch enforces when adding
        // photos.
        if (photos.length() > 16) {
            throw new IOException("Too many photos");
        }
        if (!target.mkdirs()) {
            throw new IOException("Cannot create copy");
        }
        try {
            for (int i = 0; i < photos.length(); i++) {
                String relative = photos.getJSONObject(i).getString("file");
                // Only names shaped like a 36-character UUID plus .jpg are copied, e.g.
                // 123e4567-e89b-12d3-a456-426614174000.jpg. A name with a slash or .. fails the
                // pattern, so no copy reads or writes outside the two draft directories.
                if (!relative.matches("[a-f0-9-]{36}\\.jpg")) {
                    throw new IOException("Invalid photo path");
                }
                DraftFiles.copyFile(DraftFiles.childFile(source, relative),
                        DraftFiles.childFile(target, relative));
            }
            // Prefers draft_name, falls back to title, then to a default label. The name is cut to
            // 36 characters before the copy suffix is appended, so a 50-character name keeps only
            // its first 36.
            String title = json.optString("draft_name",
                    json.optString("title", "拼拍草稿"));
            json.put("draft_name",
                    title.substring(0, Math.min(36, title.length())) + " 副本");
            // The copy drops the export record, so it does not refer to the original draft's
            // exported image.
            json.remove("export");
            HomeCollageModel.writeJson(new File(target, "state.json"), json);
        } catch (Exception e) {
            // Cleanup errors are swallowed so that the original exception is the one rethrown.
            try {
                DraftFiles.removeDir(model.draftsDir(), target.getName());
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * Makes the directory in arg the current draft and stores its name under the "current"
     * preference. Before loading, it captures the model's draft fields, copying the photo list
     * into an unmodifiable snapshot because the live list is cleared and refilled in place. On
     * failure those values are put back and the exception is rethrown.
     */
    private void savePointer() throws IOException, JSONException {
        HomeCollageModel model = (HomeCollageModel) this.model;
        File directory = (File) arg;
        ArrayList photos = model.photos;
        List drafts = Collections.unmodifiableList(new ArrayList<>(photos));
        int columns = model.columns;
        int target = model.target;
        int gap = model.gap;
        int background = model.background;
        boolean fill = model.fill;
        boolean header = model.header;
        boolean number = model.numbering;
        String title = model.title;
        Uri exportUri = model.exportUri;
        ExportResult export = model.export;
        File currentDir = model.draftDir;
        String currentName = model.draftName;
        try {
            model.loadDraft(directory);
            // commit() is used rather than apply() so that a failed write is detected and the
            // switch is rolled back.
            if (!model.prefs().edit()
                    .putString("current", model.draftDir.getName()).commit()) {
                throw new IOException("Cannot save draft pointer");
            }
        } catch (Exception e) {
            // Restore the previously loaded draft when switching fails
            model.draftDir = currentDir;
            model.draftName = currentName;
            // The same list object is kept and refilled, so anything holding model.photos sees the
            // restored entries.
            photos.clear();
            photos.addAll(drafts);
            model.columns = columns;
            model.target = target;
            model.gap = gap;
            model.background = background;
            model.fill = fill;
            model.header = header;
            model.numbering = number;
            model.title = title;
            model.exportUri = exportUri;
            model.export = export;
            throw e;
        }
    }

    /**
     * Dispatches on kind. Every branch returns normally or throws, and the catch passes any
     * Throwable, checked or not, to sneakyThrow.
     */
    @Override
    public void run() {
        try {
            switch (this.kind) {
                // Case 0 loads an album collage draft by name with WorkDraft mode 0. It installs
                // the draft as the session only after load and validateItems succeed, so a failing
                // load leaves the previous session in place.
                case 0: {
                    AlbumCollageModel albumCollageModel = (AlbumCollageModel) this.model;
                    String str = (String) this.arg;
                    Application application = albumCollageModel.getApplication();
                    WorkDraft create = new WorkDraft(application, str, 0);
                    create.load();
                    create.validateItems();
                    albumCollageModel.session = create;
                    return;
                }
                // Case 1 commits a new collage configuration into the existing session, so a
                // session must already be loaded.
                case 1:
                    ((AlbumCollageModel) this.model).session.commitState((CollageConfig) this.arg);
                    return;
                // Case 2 adds photo paths. With no session, a new collage is created from all the
                // paths. Otherwise the total is checked against 16 first, so 14 existing photos
                // plus 3 new paths are rejected before any photo is added.
                case 2: {
                    AlbumCollageModel albumCollageModel = (AlbumCollageModel) this.model;
                    ArrayList<String> paths = (ArrayList<String>) this.arg;
                    WorkDraft session = albumCollageModel.session;
                    if (session == null) {
                        (albumCollageModel.session = WorkDraft.newCollage(albumCollageModel.getApplication(), paths))
                                .validateItems();
                    } else {
                        int size = ((CollageConfig) session.state).items.size();
                        if (paths.size() + size > 16) {
                            throw new IOException("每张拼图最多 16 张照片，请先移除部分照片");
                        }
                        // Each path goes through its own copied config and is committed, prepared
                        // and saved before the next one, so a failure midway keeps the photos
                        // already saved.
                        int count = paths.size();
                        for (int i = 0; i < count; i++) {
                            String path = paths.get(i);
                            CollageConfig next = ((CollageConfig) session.state).copy();
                            ArrayList photos = next.items;
                            // Receives photos.size(), which is the index the new item will take
                            // once it is added.
                            String copied = BatchTask.compressionDisplayName((Context) session.context, path, photos.size());
                            photos.add(new CollageItem(path, copied));
                            session.commitState(next);
                            session.prepareItem(
                                    (CollageItem) TextUtils2.getFromEnd(((CollageConfig) session.state).items, 1));
                            session.save();
                        }
                    }
                    return;
                }
                // Case 3 replaces the GIF session state with config.copy() and saves. If saving
                // throws, the prior state object is restored so the in-memory session matches what
                // was last saved.
                case 3: {
                    GifMakerModel gifMakerModel = (GifMakerModel) this.model;
                    GifConfig config = (GifConfig) this.arg;
                    WorkDraft session = gifMakerModel.session;
                    GifConfig previous = (GifConfig) session.state;
                    session.state = config.copy();
                    try {
                        session.save();
                        return;
                    } catch (Exception e) {
                        session.state = previous;
                        throw e;
                    }
                }
                // Case 4 mirrors case 2 for GIF frames with a 30-frame limit. For example, 28
                // frames plus 3 paths are rejected before any change.
                case 4: {
                    GifMakerModel gifMakerModel = (GifMakerModel) this.model;
                    ArrayList<String> paths = (ArrayList<String>) this.arg;
                    WorkDraft session = gifMakerModel.session;
                    if (session == null) {
                        (gifMakerModel.session = WorkDraft.newGif(gifMakerModel.getApplication(), paths))
                                .validateItems();
                    } else {
                        int size = ((GifConfig) session.state).frames.size();
                        if (paths.size() + size > 30) {
                            throw new IOException("GIF 最多 30 帧，请先移除部分照片");
                        }
                        int count = paths.size();
                        for (int i = 0; i < count; i++) {
                            String path = paths.get(i);
                            GifConfig next = ((GifConfig) session.state).copy();
                            ArrayList frames = next.frames;
                            String copied = BatchTask.compressionDisplayName((Context) session.context, path, frames.size());
                            frames.add(new GifFrame(path, copied));
                            // Unlike case 2, the state with the appended frame is saved before the
                            // frame is prepared and is rolled back if that first save fails. A
                            // second save follows prepareFrame.
                            GifConfig previous = (GifConfig) session.state;
                            session.state = next.copy();
                            try {
                                session.save();
                            } catch (Exception e) {
                                session.state = previous;
                                throw e;
                            }
                            session.prepareFrame(
                                    (GifFrame) TextUtils2.getFromEnd(((GifConfig) session.state).frames, 1));
                            session.save();
                        }
                    }
                    return;
                }
                // Case 5 is case 0 for GIF drafts, using WorkDraft mode 1.
                case 5: {
                    GifMakerModel gifMakerModel = (GifMakerModel) this.model;
                    String str2 = (String) this.arg;
                    Application application = gifMakerModel.getApplication();
                    WorkDraft create2 = new WorkDraft(application, str2, 1);
                    create2.load();
                    create2.validateItems();
                    gifMakerModel.session = create2;
                    return;
                }
                // Case 6 exports the home collage. It renders the image, inserts a MediaStore row,
                // writes the encoded image, records the result in the draft, publishes the row,
                // indexes it and posts the outcome to exportLive. Any failure restores the
                // previous export, deletes the inserted row and posts a failure message before
                // rethrowing.
                case 6: {
                    HomeCollageModel homeCollageModel = (HomeCollageModel) this.model;
                    ExportSettings exportSettings = (ExportSettings) this.arg;
                    MutableLiveData exportLive = homeCollageModel.exportLive;
                    ExportResult previousExport = homeCollageModel.export;
                    Uri pendingUri = null;
                    boolean pngExport = false;
                    // True while the collage is rendered, so a failure there is reported as a photo read error
                    boolean renderFailed = false;
                    Bitmap bitmap = null;
                    try {
                        // Recovery of an earlier export runs first. previousExport is re-read
                        // afterwards, so a rollback returns to the state recovery left behind.
                        homeCollageModel.recoverPendingExport();
                        previousExport = homeCollageModel.export;
                        renderFailed = true;
                        CollageParams snapshot = new CollageParams(homeCollageModel, "");
                        int canvasWidth = exportSettings.size;
                        pngExport = exportSettings.enabled;
                        // The render width comes from the export settings, and enabled selects PNG
                        // instead of JPEG.
                        bitmap = BitmapUtils.renderCollageGrid(snapshot, canvasWidth);
                        renderFailed = false;
                        long createdAt = System.currentTimeMillis();
                        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
                        // The name has the form collage-yyyyMMdd_HHmmss-xxxxxxxx.jpg or .png. The
                        // eight UUID characters keep two exports made in the same second apart.
                        String displayName = "collage-" + timeFormat.format(new Date(createdAt))
                                + "-" + UUID.randomUUID().toString().substring(0, 8)
                                + "." + (pngExport ? "png" : "jpg");
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                        values.put(MediaStore.MediaColumns.MIME_TYPE,
                                pngExport ? "image/png" : "image/jpeg");
                        values.put(MediaStore.MediaColumns.DATE_TAKEN, createdAt);
                        values.put(MediaStore.MediaColumns.WIDTH, bitmap.getWidth());
                        values.put(MediaStore.MediaColumns.HEIGHT, bitmap.getHeight());
                        // On API 29 and later the row goes into a subfolder of Pictures and stays
                        // pending until it is published further down.
                        if (Build.VERSION.SDK_INT >= 29) {
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                                    Environment.DIRECTORY_PICTURES + "/OmniCamera");
                            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        }
                        pendingUri = homeCollageModel.getApplication().getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (pendingUri == null) {
                            throw new IOException("No media row");
                        }
                        // The pending URI is committed to preferences before any bytes are
                        // written, so an interruption after this point still leaves a record of
                        // the row.
                        if (!homeCollageModel.prefs().edit()
                                .putString("pending_export_uri", pendingUri.toString())
                                .commit()) {
                            throw new IOException("Cannot retain export");
                        }
                        OutputStream output = homeCollageModel.getApplication()
                                .getContentResolver().openOutputStream(pendingUri, "w");
                        if (output == null) {
                            throw new IOException("No output stream");
                        }
                        long size;
                        // The counting wrapper supplies the encoded byte size for the result, and
                        // try-with-resources closes the wrapper.
                        try (CountingOutputStream counting = new CountingOutputStream(output)) {
                            Bitmap.CompressFormat format = pngExport
                                    ? Bitmap.CompressFormat.PNG
                                    : Bitmap.CompressFormat.JPEG;
                            int quality = exportSettings.quality;
                            // quality is passed for both formats, and Android ignores it for PNG.
                            if (!bitmap.compress(format, quality, counting)) {
                                throw new IOException("Cannot encode collage");
                            }
                            counting.flush();
                            size = counting.bytesWritten;
                        }
                        String kind = pngExport ? "PNG" : "JPG";
                        int exportWidth = bitmap.getWidth();
                        int exportHeight = bitmap.getHeight();
                        ExportResult result = new ExportResult(
                                pendingUri,
                                displayName,
                                kind,
                                exportWidth,
                                exportHeight,
                                canvasWidth,
                                size,
                                createdAt);
                        // The result is saved into the draft before the row is published, so a
                        // failed draft save is rolled back while the image is still pending.
                        homeCollageModel.export = result;
                        homeCollageModel.exportUri = pendingUri;
                        homeCollageModel.saveDraft();
                        if (Build.VERSION.SDK_INT >= 29) {
                            ContentValues finishValues = new ContentValues();
                            finishValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                            if (homeCollageModel.getApplication()
                                    .getContentResolver().update(
                                            pendingUri,
                                            finishValues,
                                            null,
                                            null) != 1) {
                                throw new IOException("Cannot publish");
                            }
                        }
                        homeCollageModel.prefs().edit()
                                .remove("pending_export_uri").commit();
                        DraftFiles.indexExport(
                                homeCollageModel.getApplication(),
                                pendingUri,
                                "collage-drafts",
                                homeCollageModel.draftDir.getName());
                        ExportResult finalResult = homeCollageModel.export;
                        exportLive.postValue(new HomeEntry(
                                true,
                                "完整拼图已保存到系统相册",
                                finalResult));
                    } catch (Exception | OutOfMemoryError e2) {
                        homeCollageModel.export = previousExport;
                        homeCollageModel.exportUri = previousExport == null
                                ? null
                                : previousExport.uri;
                        // The rollback save is best effort, and its errors are ignored so the
                        // original error is the one reported.
                        try {
                            homeCollageModel.saveDraft();
                        } catch (Exception ignored) {
                        }
                        if (pendingUri != null) {
                            try {
                                homeCollageModel.getApplication().getContentResolver()
                                        .delete(pendingUri, null, null);
                                homeCollageModel.prefs().edit()
                                        .remove("pending_export_uri").commit();
                                // The works index marks the deleted row, as a deleted work is.
                                synchronized (DraftFiles.class) {
                                    java.util.LinkedHashMap<String, JSONObject> records =
                                            DraftFiles.loadRecords(homeCollageModel.getApplication());
                                    records.put(pendingUri.toString(), new JSONObject()
                                            .put("uri", pendingUri.toString()).put("deleted", true));
                                    DraftFiles.saveRecords(homeCollageModel.getApplication(), records);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        // Messages are chosen in this order: out of memory, then SecurityException
                        // for missing permission, then renderFailed for a failure while reading
                        // photos during rendering, else a write failure. Every message says the
                        // draft is kept.
                        String message = e2 instanceof OutOfMemoryError
                                ? "内存不足，请降低导出宽度后重试。草稿仍保留。"
                                : (e2 instanceof SecurityException
                                        ? "缺少保存权限，请允许相册存储后重试。草稿仍保留。"
                                        : (renderFailed
                                                ? "照片读取失败，请检查或重新补图后重试。草稿仍保留。"
                                                : "文件写入失败，请检查剩余空间后重试。草稿仍保留。"));
                        exportLive.postValue(new HomeEntry(false, message, null));
                        throw e2;
                    } finally {
                        // The bitmap is recycled on both success and failure, after its width and
                        // height have been read.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                    return;
                }
                case 7:
                    copyDraft();
                    return;
                // Case 8 deletes the named drafts. If one of them is the current draft, a fresh
                // draft is created first so the model does not stay on a directory that is being
                // removed.
                case 8: {
                    HomeCollageModel homeCollageModel = (HomeCollageModel) this.model;
                    ArrayList<String> names = (ArrayList<String>) this.arg;
                    ArrayList<File> dirs = new ArrayList<>();
                    boolean deletesCurrent = false;
                    int count = names.size();
                    for (int i = 0; i < count; i++) {
                        File dir = DraftFiles.childDir(homeCollageModel.draftsDir(), names.get(i));
                        dirs.add(dir);
                        if (dir.equals(homeCollageModel.draftDir)) {
                            deletesCurrent = true;
                        }
                    }
                    if (deletesCurrent) {
                        homeCollageModel.createDraft();
                    }
                    // Try to remove every draft, then report the last failure
                    IOException failure = null;
                    int dirCount = dirs.size();
                    for (int i = 0; i < dirCount; i++) {
                        File dir = dirs.get(i);
                        try {
                            DraftFiles.removeDir(homeCollageModel.draftsDir(), dir.getName());
                        } catch (IOException e) {
                            failure = e;
                        }
                    }
                    if (failure != null) {
                        throw failure;
                    }
                    return;
                }
                case 9:
                    savePointer();
                    return;
                // Any kind outside 0 to 9 lands here.
                default:
                    deleteWatermarkImage();
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Deletes the watermark asset directory named by arg, refusing while any template or task
     * still uses it. Every step runs under the WatermarkImageUtils class lock, so no other holder
     * of that lock can run between the usage check and the deletion.
     */
    private void deleteWatermarkImage() throws IOException {
        WatermarkAssetsModel model = (WatermarkAssetsModel) this.model;
        String name = (String) this.arg;
        Application app = model.getApplication();
        synchronized (WatermarkImageUtils.class) {
            DraftFiles.childFile(DraftFiles.childDir(WatermarkImageUtils.getAssetsDir(app), name), "source");
            String usage;
            // If usage cannot be determined, the asset is kept: a read failure becomes an
            // IOException instead of being treated as no usage.
            try {
                usage = WatermarkImageUtils.findAssetUsage(app, name);
            } catch (Exception e) {
                throw new IOException("部分模板或任务无法读取，无法确认引用关系，素材已保留", e);
            }
            // A non-empty result names what uses the asset and is placed in the error message.
            if (!usage.isEmpty()) {
                throw new IOException("此素材正被" + usage + "引用，请先移除对应图片引用或清理该任务后再删除");
            }
            SharedPreferences prefs = app.getSharedPreferences("watermark_assets", Context.MODE_PRIVATE);
            // Checks the two legacy slots. A slot whose stored name equals this asset has its file
            // deleted if it exists, and a failed delete stops the job before the directory is
            // removed.
            for (int i = 0; i < 2; i++) {
                if (name.equals(prefs.getString("legacy_" + i, "")) && WatermarkImageUtils.getLegacyAssetFile(app, i).exists()
                        && !WatermarkImageUtils.getLegacyAssetFile(app, i).delete()) {
                    throw new IOException("旧素材删除失败，请重试");
                }
            }
            // The kind preference is removed only after the directory removal returns without
            // throwing.
            DraftFiles.removeDir(WatermarkImageUtils.getAssetsDir(app), name);
            app.getSharedPreferences("watermark_assets", Context.MODE_PRIVATE)
                    .edit().remove("kind_" + name).commit();
        }
    }

    // Rethrows checked exceptions from run() without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so this throws the original throwable unchanged. The
        // declared RuntimeException return type lets callers write throw sneakyThrow(...) as a
        // statement.
        throw (T) thrown;
    }
}
