/*
 * Holds the state of one collage draft (its photo list, layout options, title, draft name and last
 * export record) and keeps it on disk as state.json inside a per-draft folder under
 * collage-drafts. Methods that change a draft (setPhoto, createDraft) update the fields first and
 * then call saveDraft; if saving fails, they put the old values back so memory and disk still
 * agree. loadDraft checks and clamps a stored state before adopting it, loadDrafts publishes the
 * folder list to draftList, and recoverPendingExport settles a MediaStore export recorded in
 * preferences. Background work goes to a single-thread executor, gated by busy and pendingBytes,
 * and results reach the UI through LiveData.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeCollageModel extends AndroidViewModel {
    /**
     * Filled by postStatus, which wraps this model and a status string; postValue lets worker
     * threads publish it.
     */
    public final MutableLiveData<CollageParams> messages = new MutableLiveData<>();
    public final MutableLiveData<Bitmap> draftsLive = new MutableLiveData<>();
    /**
     * A single thread, so queued tasks run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Capped at 16 by setPhoto and loadDraft; this list order is the order saveDraft writes.
     */
    public final ArrayList<CollagePhoto> photos = new ArrayList<>();
    public int columns = 2;
    public int target = 6;
    public int gap = 8;
    public int background;
    public boolean fill, header = true, numbering = true;
    public String title = "工程验收记录";
    public Watermark listener;
    /**
     * Volatile because these flags are read and set from more than one thread. Both retryPending
     * and runTask return early while busy is true.
     */
    public volatile boolean running, busy = true;
    public long timestamp;
    /**
     * Folder holding state.json and the photo files of the current draft; saveDraft writes into
     * it, so it must point at the right folder before any save.
     */
    public File draftDir;
    public String draftName = "拼拍草稿";
    public final MutableLiveData<List<DraftSnapshot>> draftList = new MutableLiveData<>();

    public final MutableLiveData<HomeEntry> exportLive = new MutableLiveData<>();
    public ExportResult export;
    public int selectedIndex = -1;
    public float scale;
    public Uri exportUri;
    /**
     * While non-null, hasPendingData is true: runTask refuses new work and retryPending is allowed
     * to run.
     */
    public byte[] pendingBytes;
    public volatile ExportSettings exportSettings;
    /**
     * Export settings come from preferences, with defaults of JPG, width 2400 and quality 95. busy
     * starts true, so the gated methods return early until it is cleared, which no code in this
     * class does.
     */
    public HomeCollageModel(Application app) {
        super(app);
        exportSettings = new ExportSettings(prefs().getBoolean("export_png", false),
                prefs().getInt("export_width", 2400), prefs().getInt("export_quality", 95));
        executor.execute(new CollageModelTask(this, 2));
    }

    /**
     * An index outside the list appends the photo, up to 16. An index inside it replaces only the
     * file and time, keeping the old caption and x/y position. Any change clears the export
     * record, because it no longer matches the collage.
     */
    public final void setPhoto(CollagePhoto item, int index) throws IOException, JSONException {
        CollagePhoto old = null;
        if (index < 0 || index >= photos.size()) {
            if (photos.size() >= 16) {
                throw new IOException("Maximum 16 photos");
            }
            photos.add(item);
        } else {
            old = photos.get(index);
            photos.set(index, new CollagePhoto(item.file, item.time, old.caption, old.x, old.y));
        }
        // clearExport nulls both export and exportUri, so the previous record is kept here for
        // rollback.
        ExportResult previous = export;
        clearExport();
        try {
            saveDraft();
        } catch (Exception e) {
            export = previous;
            exportUri = previous == null ? null : previous.uri;
            if (old != null) photos.set(index, old);
            else photos.remove(photos.size() - 1);
            throw e;
        }
        // The replaced file is deleted only after the save succeeds, so a saved state.json never
        // names a deleted file.
        if (old != null) old.file.delete();
    }

    /**
     * The new draft gets a fresh UUID folder, an empty photo list, no export and the default name,
     * but it keeps the current layout settings. On any failure, every field snapshotted above is
     * restored and the new folder is removed.
     */
    public final void createDraft() throws IOException, JSONException {
        List<CollagePhoto> items = Collections.unmodifiableList(new ArrayList<>(photos));
        int columns = this.columns, target = this.target, gap = this.gap, background = this.background;
        boolean fill = this.fill, header = this.header, numbering = this.numbering;
        String title = this.title, draftName = this.draftName;
        Uri oldUri = exportUri; ExportResult oldExport = export; File last = draftDir, dir = DraftFiles.childDir(draftsDir(),UUID.randomUUID().toString());
        if (!dir.mkdirs()) throw new IOException("Cannot create draft");
        try {
            draftDir = dir;
            photos.clear();
            exportUri = null;
            export = null;
            this.draftName="拼拍草稿";
            saveDraft();
            // commit() is synchronous and returns success, so a failed pointer write can trigger
            // the rollback below.
            if (!prefs().edit().putString("current", draftDir.getName()).commit()) {
                throw new IOException("Cannot save draft pointer");
            }
        } catch (Exception e) {
            draftDir = last;
            this.draftName=draftName;
            photos.clear(); photos.addAll(items);
            this.columns=columns; this.target=target; this.gap=gap; this.background=background; this.fill=fill;
            this.header=header; this.numbering=numbering; this.title=title;
            exportUri=oldUri; export=oldExport;
            try { DraftFiles.removeDir(draftsDir(), dir.getName()); }
            catch (IOException suppressed) {}
            throw e;
        }
    }

    public final boolean hasPendingData() { return pendingBytes != null;}
    public final void clearExport() { export = null; exportUri = null; }

    public final void loadDraft(File dir) throws IOException, JSONException {
        // Only the last path segment of dir is used, and it is resolved under draftsDir().
        File root=DraftFiles.childDir(draftsDir(), dir.getName()), stateFile = new File(root, "state.json");
        JSONObject json = new JSONObject(new String(new AtomicFile(stateFile).readFully(), StandardCharsets.UTF_8));
        ArrayList<CollagePhoto> loaded = new ArrayList<>();
        JSONArray array = json.getJSONArray("photos");
        if (array.length() > 16) throw new IOException("Too many photos");
        // Every entry is checked before any field is assigned. A count above 16, a name not
        // matching 36 hex/dash characters plus .jpg, or a missing file makes the load throw and
        // leaves the current draft untouched.
        for (int i=0;i<array.length();i++) {
            JSONObject object=array.getJSONObject(i);
            String fileName = object.getString("file");
            if (!fileName.matches("[a-f0-9-]{36}\\.jpg")) throw new IOException("Invalid draft path");
            File file = DraftFiles.childFile(root, fileName);
            if (!file.isFile()) throw new IOException("Missing photo");
            loaded.add(new CollagePhoto(file,object.optLong("time"),object.optString("caption"),
                    (float)object.optDouble("x",.5),(float)object.optDouble("y",.5)));
        }
        // Clamp stored values into range: columns 1..4, gap 0..32, background 0..2. target is at
        // most 16 but never below max(2, photo count); for example, 5 photos and a stored target
        // of 3 give 5.
        columns = Math.max(1,Math.min(4,json.optInt("columns",2)));
        target = Math.max(Math.max(2,loaded.size()),Math.min(16,json.optInt("target",6)));
        gap = Math.max(0,Math.min(32,json.optInt("gap",8)));
        background = Math.max(0,Math.min(2,json.optInt("background",0)));
        fill = json.optBoolean("fill",false);
        header = json.optBoolean("header",true);
        numbering = json.optBoolean("numbering",true);
        title = json.optString("title","工程验收记录");
        draftDir=root;
        photos.clear(); photos.addAll(loaded);
        // Without a stored name, the title is used, unless it is blank.
        draftName=json.optString("draft_name",title.trim().isEmpty()?"拼拍草稿":title);
        JSONObject object=json.optJSONObject("export");
        export=object==null?null:new ExportResult(Uri.parse(object.optString("uri")),object.optString("name"),
                object.optString("format","JPG"),object.optInt("width"),object.optInt("height"),
                object.optInt("requested_width", object.optInt("width")),object.optLong("bytes"),object.optLong("time"));
        if(object!=null && ("content".equals(export.uri.getScheme())==false
                || "media".equals(export.uri.getAuthority())==false || export.width<=0 || export.height<=0 || export.bytes<=0)) export=null;
        exportUri=export == null ? null : export.uri;
    }

    /**
     * Photos are stored by file name only, so loadDraft resolves them inside the draft folder. The
     * write goes through writeJson, so a failed save leaves the previous state.json in place.
     */
    public final void saveDraft() throws IOException, JSONException {
        JSONObject json = new JSONObject().put("columns", columns).put("target", target).put("gap", gap)
                .put("background", background).put("fill", fill).put("header", header)
                .put("numbering", numbering).put("title", title);
        JSONArray array = new JSONArray();
        for (CollagePhoto item : photos)
            array.put(new JSONObject().put("file", item.file.getName()).put("time", item.time)
                    .put("caption", item.caption).put("x", item.x).put("y", item.y));
        json.put("photos", array).put("draft_name", draftName);
        if (export != null) json.put("export", new JSONObject().put("uri", export.uri.toString())
                .put("name", export.name).put("format", export.format).put("width", export.width)
                .put("height", export.height).put("requested_width", export.requestedWidth)
                .put("bytes", export.bytes)
                .put("time", export.time));
        File state = new File(draftDir, "state.json");
        writeJson(state, json);
    }

    public final SharedPreferences prefs() { return getApplication().getSharedPreferences("home_collage", Context.MODE_PRIVATE); }
    public final void postStatus(String status) { messages.postValue(new CollageParams(this, status)); }
    /**
     * listFiles returns null when the folder is missing or unreadable, which gives an empty list.
     * A folder whose DraftSnapshot throws IOException is skipped rather than failing the whole
     * list.
     */
    public final void loadDrafts() {
        ArrayList<DraftSnapshot> list = new ArrayList<>();
        File[] dirs = draftsDir().listFiles(new DraftDirFilter());
        List<File> sorted;
        if (dirs == null) {
            sorted = Collections.emptyList();
        } else {
            Arrays.sort(dirs, new AssetComparator(3));
            sorted = Arrays.asList(dirs);
        }
        for (File dir : sorted) {
            try { list.add(new DraftSnapshot(DraftFiles.childDir(draftsDir(),dir.getName()), draftDir)); }
            catch (IOException ignored) {
            }
        }
        draftList.postValue(Collections.unmodifiableList(list));
    }

    /**
     * Settles the export URI saved under pending_export_uri. On API 29+, it reads IS_PENDING; on
     * older versions, pending stays false. The preference key is removed only at the end, so any
     * throw leaves it for the next recovery attempt.
     */
    public final void recoverPendingExport() throws IOException, JSONException {
        String value = prefs().getString("pending_export_uri", null);
        if (value == null) return;
        Uri uri = Uri.parse(value);
        if (!"content".equals(uri.getScheme()) || !"media".equals(uri.getAuthority()))
            throw new IOException("Invalid pending export");
        boolean pending = false;
        if (Build.VERSION.SDK_INT >= 29) {
            try (Cursor c = getApplication().getContentResolver()
                    .query(uri, new String[]{android.provider.MediaStore.Images.Media.IS_PENDING}, null, null, null)) {
                pending = c != null && c.moveToFirst() && c.getInt(0) == 1;
            }
        }
        // The URI matches the current export record, so check whether the recorded bytes actually
        // reached the media item.
        if (export != null && uri.equals(export.uri)) {
            boolean complete = false;
            // 已知长度小于记录的字节数时视为导出未写完
            try (AssetFileDescriptor descriptor = getApplication().getContentResolver()
                    .openAssetFileDescriptor(uri, "r")) {
                complete = descriptor != null && (descriptor.getLength() < 0
                        || descriptor.getLength() >= export.bytes);
            } catch (FileNotFoundException expected) {}
            // An incomplete export is deleted if MediaStore still marks it pending; the record is
            // cleared and the draft is saved without it.
            if (!complete) {
                if (pending) getApplication().getContentResolver().delete(uri, null, null);
                clearExport();
                saveDraft();
            } else if (pending) {
                // A complete but still-pending item is published by setting IS_PENDING to 0;
                // exactly one updated row is expected.
                ContentValues done = new ContentValues();
                done.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0);
                if (getApplication().getContentResolver().update(uri, done, null, null) != 1)
                    throw new IOException("Cannot publish export");
            }
        } else if (pending) {
            // An unknown URI that is still pending is an orphan and is deleted.
            getApplication().getContentResolver().delete(uri, null, null);
        }
        if (!prefs().edit().remove("pending_export_uri").commit())
            throw new IOException("Cannot complete export recovery");
    }

    /**
     * Only runs when idle and when pending bytes exist; it marks busy before queuing so a second
     * call is ignored.
     */
    public final void retryPending() {
        if (busy || !hasPendingData()) return;
        busy = true; postStatus("正在重试…");
        executor.execute(new CollageModelTask(this, 3));
    }
    public final File draftsDir() { return new File(getApplication().getFilesDir(),"collage-drafts"); }
    /**
     * Same as runTask, with a fixed failure message telling the user existing photos are kept.
     */
    public final void failOperation(JsonIoCallback task, String message) {
        runTask(task, message, "操作失败，已有照片保留，请重试");
    }

    /**
     * Also refuses while pending bytes exist, so a waiting retry must be settled before new work
     * starts.
     */
    public final void runTask(JsonIoCallback task, String done, String failed) {
        if (busy || hasPendingData()) return;
        busy = true; postStatus("正在处理…");
        executor.execute(new MultiTaskRunnable(this, done, task, failed, 1));
    }

    /**
     * Ignored while busy. The shared save settings are rewritten with the current quality and
     * keep_original values read back; failures there are ignored, and the model's own settings and
     * preferences are still updated.
     */
    public final void setExportSettings(boolean png, int size, int quality) {
        if (busy) return;
        ExportSettings next = new ExportSettings(png, size, quality);
        Application application = getApplication();
        try {
            DraftFiles.writeSaveSettings(application,png,
                    DraftFiles.readQuality(getApplication()), next.quality,
                    DraftFiles.settings(application).getBoolean("keep_original", false));
        } catch (IOException ignored) {}
        exportSettings = next;
        // apply() writes the settings asynchronously.
        prefs().edit().putInt("export_width", exportSettings.size).putBoolean("export_png", png)
                .putInt("export_quality", next.quality).apply();
    }

    /**
     * AtomicFile writes to a separate stream and replaces the target only on finishWrite. On any
     * failure, failWrite discards the partial data, so readers using readFully see the old or the
     * new file, never a half-written one.
     */
    public static void writeJson(File file, JSONObject json) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            out = atomicFile.startWrite();
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (Exception e) {
            if (out != null) atomicFile.failWrite(out);
            throw e;
        }
    }
    /**
     * shutdown() lets tasks already queued finish but rejects new ones.
     */
    @Override public final void onCleared() { executor.shutdown(); }
}
