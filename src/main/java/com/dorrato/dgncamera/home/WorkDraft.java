package com.dorrato.dgncamera.home;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;

import com.baidu.oauth.sdkbqt.view.WebViewActivity;
import com.byazt.va.AdHost;
import com.dorrato.dgncamera.activity.WelcomeActivity;
import com.sigmob.sdk.base.network.AdFlowStep;

import textutil.TextUtils2;
import ad.task.MultiTaskRunnable;
import ad.task.DispatchRunnable;
import welvevan.DynamicInterstitialListener;
import welvevan.InterstitialShowTask;
import welvevan.InterstitialShowTask2;
import welvevan.WelcomeInterstitialListener;
import app.editor.draft.DraftStore;
import welvevan.AlbumSnapshot;
import gif.GifEncoder;
import adevents.AdListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are typed Object or Serializable so one class can serve every mode, and every method
 * casts them by mode, so calling a method meant for another mode fails with a ClassCastException.
 */
public final class WorkDraft implements AdListener {
    /**
     * A File for the draft folder in modes 0 and 1, an AtomicBoolean in modes 2 and 3, and a
     * String in mode 4.
     */
    public final Serializable dir;
    /**
     * The application Context in modes 0 and 1, an AtomicBoolean in modes 2 and 3, and a String in
     * mode 4.
     */
    public final Object context;
    // 0 = collage draft, 1 = GIF draft, 2 and 3 = interstitial listeners, 4 = web view holder
    public final int mode;

    /**
     * The CollageConfig or GifConfig in draft modes, null until load or a factory sets it; the
     * Activity in mode 2, the AlbumSnapshot in mode 3, the WebViewActivity in mode 4.
     */
    public Object state;

    /**
     * In draft modes this starts as an empty string and becomes the config JSON at each
     * checkpoint; in modes 2 and 3 it is the task whose listener the ad callbacks read.
     */
    public Object saved;

    /**
     * The folder path is only computed here, not created, which newCollage and newGif do. Any mode
     * other than 1 becomes a collage draft, and only the application context is kept, so the draft
     * holds no reference to an Activity.
     */
    public WorkDraft(Context context, String w, int mode) throws IOException {
        this.mode = mode;
        switch (mode) {
            case 1:
                this.saved = "";
                this.context = context.getApplicationContext();
                dir = DraftFiles.draftDir(WorkDraft.gifDir(context), w);
                return;
            case 0:
            default:
                this.saved = "";
                this.context = context.getApplicationContext();
                dir = DraftFiles.draftDir(WorkDraft.collageDir(context), w);
                return;
        }

    }

    public WorkDraft(WebViewActivity activity, String saved, String context, String dir) {
        mode = 4;
        state = activity;
        this.saved = saved;
        this.context = context;
        this.dir = dir;
    }

    public WorkDraft(MultiTaskRunnable task, Activity activity) {
        mode = 2;
        saved = task;
        state = activity;
        context = new AtomicBoolean();
        dir = new AtomicBoolean();
    }

    public WorkDraft(DispatchRunnable task, AlbumSnapshot slot) {
        mode = 3;
        saved = task;
        state = slot;
        context = new AtomicBoolean();
        dir = new AtomicBoolean();
    }

    /**
     * True only when the scheme is content and the authority is media; verifyExport,
     * publishToGallery and resumeExport reject every other URI.
     */
    public static boolean isMediaUri(Uri uri) {
        return "content".equals(uri.getScheme()) && "media".equals(uri.getAuthority());
    }

    /**
     * Any mode other than 0 is handled as a GIF draft. saved is set before writing so that toJson
     * puts the new snapshot into both checkpoint.json and work.json; if a write throws, saved
     * returns to its previous value before the exception is rethrown.
     */
    public void checkpoint() throws IOException, JSONException {
        switch (mode) {
            default:
                String originalSaved1 = (String) saved;
                saved = ((GifConfig) state).toJsonString();
                try {
                    DraftStore.writeJson(new File((File) dir, "checkpoint.json"), toJson());
                    this.save();
                } catch (Exception e) {
                    saved = originalSaved1;
                    throw e;
                }
                break;
            case 0:
                String originalSaved = (String) saved;
                saved = ((CollageConfig) state).toJsonString();
                try {
                    DraftStore.writeJson(new File((File) dir, "checkpoint.json"), toJson());
                    this.save();
                } catch (IOException | JSONException e) {
                    saved = originalSaved;
                    throw e;
                }
                break;
        }

    }

    /**
     * A copy of value is stored, so later edits by the caller do not reach the draft; if save
     * fails, the previous config is restored and the error is rethrown.
     */
    public void commitState(CollageConfig value) throws IOException, JSONException {
        CollageConfig originalState = (CollageConfig) state;
        state = value.copy();
        try {
            this.save();
        } catch (IOException | JSONException ex) {
            state = originalState;
            throw ex;
        }

    }

    /**
     * Frame and item stores both resolve their file through DraftFiles.itemFile using the item's
     * uuid inside the draft folder, and each call builds a new DraftStore.
     */
    public DraftStore frameStore(GifFrame item) throws IOException {
        return new DraftStore((Context) this.context, DraftFiles.childFile((File) dir, item.uuid));
    }

    public DraftStore itemStore(CollageItem item) throws IOException {
        return new DraftStore((Context) this.context, DraftFiles.childFile((File) dir, item.uuid));
    }

    /**
     * Every item needs an empty fontName, which is the error slot prepareItem fills, and an
     * existing cache file; the first item that fails aborts the build with a 1-based index, so the
     * third item reports 3. targetPixels is passed to the grid renderer unchanged.
     */
    public Bitmap buildPreview(int targetPixels) throws IOException {
        ArrayList<CollagePhoto> items = new ArrayList();
        for (int index = 0; index < ((CollageConfig) state).items.size(); index++) {
            CollageItem item = (CollageItem) ((CollageConfig) state).items.get(index);
            if (item.fontName.isEmpty() && ((File) itemStore(item).third).isFile())
                items.add(new CollagePhoto((File) itemStore(item).third, 0L, item.text, item.x, item.y));
            else
                throw new IOException("第 " + (index + 1) + " 张照片无法读取，请重试、重新选择或移除");
        }
        return BitmapUtils.renderCollageGrid(new CollageParams(items, ((CollageConfig) state).columns, ((CollageConfig) state).gap, ((CollageConfig) state).background, ((CollageConfig) state).fill, ((CollageConfig) state).header, ((CollageConfig) state).numbering, ((CollageConfig) state).title), targetPixels);
    }

    /**
     * The 32-byte SHA-256 digest becomes 64 lowercase hex characters, the form render's cleanup
     * pattern matches, and any change to the GIF config produces a different render file name.
     */
    public String stateHash() throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(((GifConfig) state).toJsonString().getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder();
        for (byte value : digest)
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * A render whose hash-named file already exists and still verifies is reused. Otherwise the
     * frames are encoded to render.tmp, checked with verifyRender, renamed to the hash name, and
     * renders for other hashes are deleted.
     */
    public File render(GifMakerAction progress) throws IOException, NoSuchAlgorithmException {
        File outputFolder = (File) dir;
        File output = new File(outputFolder, TextUtils2.concat("render-", stateHash(), ".gif"));
        // If the cached file fails to parse or verify, it is deleted and rebuilt; the exception
        // only propagates when that delete fails.
        if (output.isFile()) {
            try (InputStream input = new FileInputStream(output)) {
                verifyRender(GifInfo.parse(input));
                return output;
            } catch (IOException ex) {
                if (!output.delete())
                    throw ex;
            }
        }
        File temp = new File(outputFolder, "render.tmp");
        GifConfig items = (GifConfig) state;
        ArrayList<GifFrame> frames = items.items;
        // At least two frames are needed before any encoding starts.
        if (frames.size() < 2)
            throw new IOException("请至少选择 2 帧");
        for (int i = 0; i < frames.size(); i++) {
            // A frame with a non-empty note, or with no cache file, stops the render; the message
            // uses a 1-based index.
            if (!((GifFrame) frames.get(i)).note.isEmpty() || !((File) frameStore((GifFrame) frames.get(i)).third).isFile())
                throw new IOException("第 " + (i + 1) + " 帧无法读取，请重试、重选或移除");
        }

        // The output size comes from the first frame only. If the decoded long side is still above
        // 720 it is scaled down, so 1000x1500 gives k = 0.48 and a size of 480x720, and each side
        // is kept at least 1.
        Bitmap preview = BitmapUtils.decodeScaledBitmap((File) frameStore((GifFrame) frames.get(0)).third, 720);
        int w = preview.getWidth();
        int h = preview.getHeight();
        preview.recycle();
        if (Math.max(w, h) > 720) {
            float k = 720.0F / Math.max(w, h);
            w = Math.max(1, Math.round(w * k));
            h = Math.max(1, Math.round(h * k));
        }

        try (FileOutputStream outStream = new FileOutputStream(temp)) {
            GifEncoder encoder = new GifEncoder();
            encoder.setSize(w, h);
            encoder.quality = 10;
            encoder.disposal = 1;
            // loops of 1 leaves repeat at the encoder default, loops of 0 sets repeat to 0, and
            // loops of 3 sets it to 2; a negative loops value gives a negative repeat, which is
            // skipped.
            int loops = items.loops;
            if (loops != 1) {
                int repeat = loops == 0 ? 0 : loops - 1;
                if (repeat >= 0)
                    encoder.repeat = repeat;
            }
            encoder.out = outStream;
            // Write the GIF header directly before adding frames
            boolean started = false;
            try {
                for (int i = 0; i < 6; i++)
                    encoder.out.write((byte) "GIF89a".charAt(i));
                started = true;
            } catch (IOException ignored) {
                // reported below as a failed start
            }
            encoder.started = started;
            if (!started)
                throw new IOException("GIF 编码器无法启动");
            for (int i = 0; i < frames.size(); i++) {
                // Interruption and free space (at least 2 MiB) are checked before each frame, so a
                // cancelled or full-disk render stops between frames and the catch below removes
                // the temp file.
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("GIF 制作已中断，草稿保留");
                // keep at least 2 MiB free
                if (outputFolder.getUsableSpace() < 2097152L)
                    throw new IOException("存储空间不足，请释放空间后重试");
                Bitmap frame = BitmapUtils.loadFittedBitmap((File) frameStore((GifFrame) frames.get(i)).third, w, h);
                try {
                    // frameDuration is a multiple of 10 ms, and the GIF delay is in 10 ms units,
                    // so 130 becomes 13 and 40 becomes 4.
                    encoder.delay = Math.round(items.frameDuration((GifFrame) frames.get(i)) / 10.0F);
                    if (!encoder.addFrame(frame))
                        throw new IOException("第 " + (i + 1) + " 帧编码失败");
                } finally {
                    // The frame bitmap is recycled even when encoding fails, which keeps memory
                    // bounded across up to 30 frames.
                    frame.recycle();
                }
                // Progress is reported after each frame as a 1-based count out of the total, so
                // the last call is (n, n).
                progress.onProgress(i + 1, frames.size());
            }
            if (!encoder.finish())
                throw new IOException("GIF 文件写入失败");
            // The file is synced to disk before it is re-read for verification and renamed.
            outStream.getFD().sync();
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            temp.delete();
            throw e;
        }

        // The temp file is parsed and checked again before it replaces the output; after a
        // successful rename, the delete in finally finds nothing and does nothing.
        try {
            try (InputStream input = new FileInputStream(temp)) {
                verifyRender(GifInfo.parse(input));
            }
            if (!temp.renameTo(output))
                throw new IOException("GIF 预览保存失败");
        } finally {
            temp.delete();
        }

        // Renders left over from earlier config hashes are removed, and only names that fit the
        // exact 64-hex pattern are touched.
        File[] files = outputFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().matches("render-[a-f0-9]{64}\\.gif") && !file.equals(output))
                    file.delete();
            }
        }
        return output;
    }

    /**
     * Checks the decoded frame count and loop count against the config, then compares each frame
     * delay with frameDuration, item by item.
     */
    public void verifyRender(GifInfo rendered) throws IOException {
        ArrayList<Integer> delays = rendered.frameDelays;
        GifConfig items = (GifConfig) state;
        if (delays.size() != items.items.size() || rendered.loopCount != items.loops)
            throw new IOException("GIF 帧数或循环校验失败");
        for (int index = 0; index < items.items.size(); index++)
            if ((int) delays.get(index) != items.frameDuration((GifFrame) items.items.get(index)))
                throw new IOException("GIF 帧时长校验失败");
    }

    /**
     * Marker file that resumeExport reads; its JSON holds the media uri, a ready flag, and the
     * fields MediaItemRecord is built from.
     */
    public File exportPendingFile() {
        return new File((File) dir, "export-pending.json");
    }

    /**
     * Returns false instead of throwing on any failure. The byte length is only compared when the
     * descriptor reports a length of 0 or more, and then width, height, frame count, total
     * duration and loop count must all match the record.
     */
    public boolean verifyExport(MediaItemRecord record) {
        Uri uri = record.uri;
        if (!isMediaUri(uri))
            return false;
        try (AssetFileDescriptor asset = ((Context) this.context).getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (asset == null || asset.getLength() >= 0L && asset.getLength() != record.bytes)
                return false;
            try (InputStream input = asset.createInputStream()) {
                GifInfo decoded = GifInfo.parse(input);
                return decoded.width == record.width && decoded.height == record.height && decoded.frameDelays.size() == record.frames && decoded.getTotalDuration() == record.duration && decoded.loopCount == record.plays;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * On API 29 and above, clears is_pending so the file shows up in the gallery, and requires
     * that exactly one row be updated; on older versions only the URI check happens.
     */
    public void publishToGallery(Uri uri) throws IOException {
        if (!isMediaUri(uri)) {
            throw new IOException("GIF 输出记录无效");
        } else {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues value = new ContentValues();
                value.put("is_pending", 0);
                if (((Context) context).getContentResolver().update(uri, value, null, null) != 1)
                    throw new IOException("GIF 发布到相册失败");
            }

        }
    }

    /**
     * Returns null when there is no pending marker. A ready record that verifies is published,
     * recorded in export.json, its marker removed, and remembered; any other case deletes the
     * media row and the marker and returns null. export.json is written before the marker is
     * deleted, so a stop in between leaves the marker for another verified pass.
     */
    public MediaItemRecord resumeExport() throws IOException, JSONException {
        Context app = (Context) this.context;
        File outputFolder = (File) dir;

        if (!exportPendingFile().isFile())
            return null;

        JSONObject object = DraftStore.readJson(exportPendingFile());
        Uri uri = Uri.parse(object.getString("uri"));
        if (!isMediaUri(uri)) {
            throw new IOException("GIF 输出记录无效");
        } else {
            if (object.optBoolean("ready")) {
                MediaItemRecord item = new MediaItemRecord(object);
                if (verifyExport(item)) {
                    publishToGallery(uri);
                    DraftStore.writeJson(new File(outputFolder, "export.json"), item.toJson());
                    (new AtomicFile(exportPendingFile())).delete();
                    DraftFiles.recordExport(app, outputFolder, item.uri);
                    return item;
                }
            }

            app.getContentResolver().delete(uri, null, null);
            (new AtomicFile(exportPendingFile())).delete();
            return null;
        }
    }

    /**
     * Parent folder under app-private files for collage drafts; each draft is a subfolder named by
     * a UUID.
     */
    public static File collageDir(Context context) {
        return new File(context.getFilesDir(), "album-collage");
    }

    /**
     * Parent folder under app-private files for GIF drafts.
     */
    public static File gifDir(Context context) {
        return new File(context.getFilesDir(), "gif-maker");
    }

    /**
     * Version 1 is the only version load accepts, so changing the layout here needs a matching
     * change there.
     */
    public JSONObject toJson() throws JSONException {
        switch (mode) {
            default:
                return new JSONObject()
                        .put("version", 1)
                        .put("state", ((GifConfig) state).toJson())
                        .put("saved", (String) saved);
            case 0:
                return new JSONObject()
                        .put("version", 1)
                        .put("state", ((CollageConfig) state).toJson())
                        .put("saved", (String) saved);
        }

    }

    /**
     * Both branches write the same file; toJson chooses the config type by mode.
     */
    public void save() throws IOException, JSONException {
        switch (mode) {
            case 1:
                DraftStore.writeJson(new File((File) dir, "work.json"), toJson());
                break;
            case 0:
            default:
                DraftStore.writeJson(new File((File) dir, "work.json"), toJson());
                break;
        }
    }
    /**
     * Any version but 1 is rejected before the config is parsed, and a missing saved key becomes
     * an empty string through optString.
     */
    public void load() throws IOException, JSONException {
        switch (mode) {
            default:
                JSONObject json = DraftStore.readJson(new File((File) dir, "work.json"));
                if (json.getInt("version") != 1)
                    throw new IOException("不支持的 GIF 草稿版本");
                state = GifConfig.fromJson(json.getJSONObject("state"));
                saved = json.optString("saved");
                break;
            case 0:
                JSONObject object = DraftStore.readJson(new File((File) dir, "work.json"));
                if (object.getInt("version") != 1)
                    throw new IOException("不支持的草稿版本");
                state = CollageConfig.fromJson(object.getJSONObject("state"));
                saved = object.optString("saved");
                break;
        }

    }

    /**
     * More than 16 images is rejected before anything is created. mkdirs returns false if the
     * folder exists, so a repeated UUID would fail here. Items are only listed, not prepared, and
     * the draft is saved before it is returned.
     */
    public static WorkDraft newCollage(Application application, ArrayList<String> images) throws IOException, JSONException {
        if (images.size() > 16)
            throw new IOException("每张拼图最多 16 张照片");
        WorkDraft draft = new WorkDraft(application, UUID.randomUUID().toString(), 0);
        if (!((File) draft.dir).mkdirs())
            throw new IOException("无法创建拼图草稿");
        draft.state = new CollageConfig();
        ((CollageConfig) draft.state).png = DraftFiles.readOutputPng(application);
        ((CollageConfig) draft.state).quality = DraftFiles.collageQuality(application);
        for (int index = 0; index < images.size(); index++)
            ((CollageConfig) draft.state).items.add(new CollageItem((String) images.get(index), BatchTask.compressionDisplayName(application, (String) images.get(index), index)));
        draft.save();
        return draft;
    }

    /**
     * Same flow as newCollage, with a limit of 30 frames and a GifConfig built with its defaults.
     */
    public static WorkDraft newGif(Application application, ArrayList<String> images) throws IOException, JSONException {
        if (images.size() > 30)
            throw new IOException("GIF 最多 30 帧");
        WorkDraft draft = new WorkDraft(application, UUID.randomUUID().toString(), 1);
        if (!((File) draft.dir).mkdirs())
            throw new IOException("无法创建 GIF 草稿");
        draft.state = new GifConfig();
        for (int index = 0; index < images.size(); index++)
            ((GifConfig) draft.state).items.add(new GifFrame((String) images.get(index), BatchTask.compressionDisplayName(application, (String) images.get(index), index)));
        draft.save();
        return draft;
    }

    /**
     * Never throws. It copies the source into the cache when the file is missing, decodes it at 64
     * to prove it is readable, and leaves fontName empty on success or sets a compressed error
     * message, including for OutOfMemoryError.
     */
    public void prepareItem(CollageItem item) {
        try {
            DraftStore store = itemStore(item);
            File file = (File) store.third;
            if (!file.isFile())
                store.saveSource(Uri.parse(item.kind));
            BitmapUtils.decodeScaledBitmap(file, 64).recycle();
            item.fontName = "";
        } catch (Exception error) {
            item.fontName = BatchTask.compressionErrorMessage(error);
        } catch (OutOfMemoryError error) {
            item.fontName = BatchTask.compressionErrorMessage(error);
        }

    }

    /**
     * Same procedure as prepareItem, using the frame's name as the source URI and its note as the
     * error slot.
     */
    public void prepareFrame(GifFrame item) {
        try {
            DraftStore store = frameStore(item);
            File cacheFile = (File) store.third;
            if (!cacheFile.isFile()) {
                store.saveSource(Uri.parse(item.name));
            }

            Bitmap bitmap = BitmapUtils.decodeScaledBitmap(cacheFile, 64);
            bitmap.recycle();
            item.note = "";
        } catch (Exception error) {
            item.note = BatchTask.compressionErrorMessage(error);
        } catch (OutOfMemoryError error) {
            item.note = BatchTask.compressionErrorMessage(error);
        }

    }

    /**
     * GIF frames: a missing cache is prepared and saved, a cached frame with an empty note is
     * skipped, and a cached frame with an error is retried through replaceItem, which saves on its
     * own, or has its note updated and saved if that throws. Collage items work the same way,
     * except only an IOException from replaceItem is caught.
     */
    public void validateItems() throws IOException, JSONException {
        switch (mode) {
            default:
                for (int index = 0; index < ((GifConfig) state).items.size(); index++) {
                    GifFrame item = (GifFrame) ((GifConfig) state).items.get(index);
                    if (!((File) frameStore(item).third).isFile())
                        prepareFrame(item);
                    else if (item.note.isEmpty())
                        continue;
                    else
                        try {
                            // replaceItem puts a new object at this index, so item still points to
                            // the old entry; the continue skips the extra save.
                            replaceItem(Uri.parse(item.name), index);
                            continue;
                        } catch (Exception exception2) {
                            item.note = BatchTask.compressionErrorMessage(exception2);
                        }

                    save();
                }
                break;
            case 0:
                for (int index = 0; index < ((CollageConfig) state).items.size(); index++) {
                    CollageItem item = (CollageItem) ((CollageConfig) state).items.get(index);
                    if (!((File) itemStore(item).third).isFile() || !item.fontName.isEmpty()) {
                        if (!item.fontName.isEmpty() && ((File) itemStore(item).third).isFile())
                            try {
                                replaceItem(Uri.parse(item.kind), index);
                            } catch (IOException error) {
                                item.fontName = error.getMessage();
                            }

                        else
                            prepareItem(item);
                        this.save();
                    }
                }
                break;
        }

    }

    /**
     * Mode 2 posts an InterstitialShowTask built from the dynamic listener's fields; every other
     * mode is handled as the welcome flow with this listener's AlbumSnapshot.
     */
    @Override
    public void onAdShow() {
        switch (mode) {
            case 2:
                MultiTaskRunnable task = (MultiTaskRunnable) this.saved;
                DynamicInterstitialListener listener = (DynamicInterstitialListener) task.first;
                listener.manager.runOnMain(new InterstitialShowTask(
                        this,
                        listener.strategy,
                        listener.scene,
                        listener.extra,
                        (AdHost) task.second,
                        (Activity) this.state,
                        listener.pageKey,
                        listener.triggerType,
                        listener.slotKey,
                        listener.callback,
                        listener.onDone));
                return;
            default:
                DispatchRunnable welcomeTask = (DispatchRunnable) this.saved;
                WelcomeInterstitialListener welcomeListener = (WelcomeInterstitialListener) welcomeTask.listener;
                WelcomeActivity.runOnMainForActivity(welcomeListener.welcomeActivity, new InterstitialShowTask2(this, welcomeListener.force, (AdHost) welcomeTask.host, welcomeListener.item, welcomeListener.waterfall, welcomeListener.showRevenue, welcomeListener.loader, (AlbumSnapshot) this.state));
        }
    }

    /**
     * Only the welcome flow reacts to clicks, and it only logs them.
     */
    @Override
    public void onAdClick() {
        switch (mode) {
            case 2:
                break;
            default:
                Log.i("zhangsan","welcome interstitial click");
        }
    }

    /**
     * Mode 2 posts a AdFlowStep task with code 6 through the listener's manager; the welcome flow posts a
     * BackgroundTask with code 4 on its activity.
     */
    @Override
    public void onAdClose() {
        switch (mode) {
            case 2:
                MultiTaskRunnable task = (MultiTaskRunnable) this.saved;
                DynamicInterstitialListener listener = (DynamicInterstitialListener) task.first;
                listener.manager.runOnMain(new AdFlowStep(6, this, listener.strategy, listener.onDone));
                return;
            default:
                DispatchRunnable welcomeTask = (DispatchRunnable) this.saved;
                WelcomeInterstitialListener welcomeListener = (WelcomeInterstitialListener) welcomeTask.listener;
                WelcomeActivity.runOnMainForActivity(welcomeListener.welcomeActivity, new BackgroundTask(this, (AlbumSnapshot) this.state, welcomeListener.force, welcomeListener.loader, 4));
        }
    }

    @Override
    public void onVideoComplete() {
        switch (mode) {
            case 2:
                break;
            default:
                Log.i("zhangsan","welcome interstitial complete");
        }
    }

    @Override
    public void onSkippedVideo() {
        switch (mode) {
            case 2:
                break;
            default:
                Log.i("zhangsan","welcome interstitial skipped");
        }
    }

    /**
     * The replacement is built and prepared on a copy of the config and keeps the old frame duration
     * or caption text. A preparation error is thrown with its message before anything changes, so
     * the draft only moves to the new item once it decodes. The index check catches lists that
     * changed since the index was taken.
     */
    public void replaceItem(Uri uri, int index) throws IOException, JSONException {
        switch (mode) {
            default:
                if (index < 0 || index >= ((GifConfig) state).items.size())
                    throw new IOException("所选帧已变化");
                GifConfig value = ((GifConfig) state).copy();
                ArrayList<GifFrame> items = value.items;
                GifFrame item = new GifFrame(uri.toString(), BatchTask.compressionDisplayName((Context) this.context, uri.toString(), index));
                item.maxSize = ((GifFrame) items.get(index)).maxSize;
                prepareFrame(item);
                if (!item.note.isEmpty())
                    throw new IOException(item.note);
                items.set(index, item);
                GifConfig originalState = (GifConfig) state;
                state = value.copy();
                try {
                    save();
                } catch (Exception ex) {
                    state = originalState;
                    throw ex;
                }
                break;
            case 0:
                if (index < 0 || index >= ((CollageConfig) state).items.size())
                    throw new IOException("照片已变化");
                CollageConfig pendingState = ((CollageConfig) state).copy();
                ArrayList<CollageItem> updatedItems = pendingState.items;
                CollageItem replacement = new CollageItem(uri.toString(), BatchTask.compressionDisplayName((Context) this.context, uri.toString(), index));
                replacement.text = ((CollageItem) updatedItems.get(index)).text;
                prepareItem(replacement);
                if (!replacement.fontName.isEmpty())
                    throw new IOException(replacement.fontName);
                updatedItems.set(index, replacement);
                commitState(pendingState);
                break;
        }

    }
}
