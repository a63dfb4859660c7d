/*
 * Keeps three untyped slots (first, second, third) whose roles are set by the chosen constructor,
 * so each method works only on an instance built for it. In draft mode, first is the application
 * Context, second a draft directory and third its source file. That mode copies images in through
 * temp files and writes JSON state through AtomicFile. It publishes edits to the shared image
 * collection through an export-pending.json record, which recoverPending either completes or rolls
 * back on the next call. Other instances act as a lazy resource provider, an id combiner, an
 * encoder that delegates to one of two encoders, a reflective method caller, or success and
 * failure callbacks that post work to a dispatcher's main handler.
 */
package app.editor.draft;

import data.DataWrapper;
import holder.ValueHolder;
import identity.Identifiable;
import listener.Cacheable;
import app.adapter.AdListenerAdapter;
import app.adapter.ResourceLoader;
import resource.DefaultResourceFactory;
import resource.EmptyResource;
import resource.Resource;
import resource.ResourceProvider;
import textutil.TextUtils2;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.util.Log;

import androidx.core.content.res.DeferredStep;

import com.bykv.vk.openvk.api.proto.ValueSet;
import com.dorrato.dgncamera.home.DraftFiles;
import com.dorrato.dgncamera.home.EditState;
import com.dorrato.dgncamera.home.BitmapUtils;
import com.dorrato.dgncamera.home.StoredImage;
import com.sigmob.sdk.base.network.AdFlowStep;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

import welvevan.AdDispatcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class DraftStore implements Identifiable, Cacheable, ResourceProvider {
    private static final String LOCAL_FILE_HOST = "media";
    /**
     * Free space that must stay on the volume beyond each chunk written (1 MiB); the draft source
     * copy uses it too.
     */
    static final int MAX_BACKGROUND_STORAGE_MARGIN = 1048576;
    /**
     * Largest accepted JSON state file, 2 MiB; readJson rejects anything bigger.
     */
    static final int MAX_EDITOR_STATE_BYTES = 2097152;

    // Slots whose meaning depends on the constructor used.
    public Object first;
    public Object second;
    public Object third;

    /**
     * Stores the three values in the order of the fields, not the order of the parameters: the
     * first argument goes to third.
     */
    public DraftStore(Object third, Object first, Object second) {
        this.third = third;
        this.first = first;
        this.second = second;
    }

    /**
     * The boolean exists only to tell this overload apart from the one above; it is never read.
     */
    public DraftStore(boolean unused, Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Draft-mode constructor: second becomes files/image-editor/<draftId> and third the "source"
     * file inside it. The id must be exactly 36 lowercase hex digits or hyphens, which is the text
     * form of a UUID. This keeps ids such as "../x" out of the path. Nothing is created on disk
     * here.
     */
    public DraftStore(ContextWrapper context, String draftId) throws IOException {
        first = context.getApplicationContext();
        if (draftId == null || !draftId.matches("[a-f0-9-]{36}"))
            throw new IOException("草稿标识无效");
        File draftDir = new File(new File(context.getFilesDir(), "image-editor"), draftId);
        second = draftDir;
        third = new File(draftDir, "source");
    }

    public DraftStore(Context context, File exportDir) throws IOException {
        first = context.getApplicationContext();
        File batchRoot = new File(context.getFilesDir(), "batch-watermark");
        File compressionRoot = new File(context.getFilesDir(), "image-compression");
        File collageRoot = new File(context.getFilesDir(), "album-collage");
        File gifRoot = new File(context.getFilesDir(), "gif-maker");
        // Canonical paths resolve "..", so a path that only looks as if it sits under a root is
        // compared by where it really points.
        String canonical = exportDir.getCanonicalPath();
        String batchPrefix = batchRoot.getCanonicalPath() + File.separator;
        // A separator is appended to each root, so the directory must lie strictly inside one of
        // the four roots. The root itself and a sibling such as files/batch-watermark2 both fail
        // the check.
        if (!canonical.startsWith(batchPrefix)
                && !canonical.startsWith(compressionRoot.getCanonicalPath() + File.separator)
                && !canonical.startsWith(collageRoot.getCanonicalPath() + File.separator)
                && !canonical.startsWith(gifRoot.getCanonicalPath() + File.separator))
            throw new IOException("批量任务路径无效");
        second = exportDir;
        third = new File(exportDir, "source");
    }

    public DraftStore() {
        first = new ResourceLoader(new DefaultResourceFactory());
    }

    public DraftStore(int unused) {
    }

    /**
     * Reads the whole file through AtomicFile in 8 KiB chunks and parses it as UTF-8 JSON. The
     * size check runs after each chunk, so a file of exactly 2097152 bytes passes, and the first
     * chunk that pushes the total past that throws. A missing file makes openRead throw, and
     * malformed text gives JSONException.
     */
    public static JSONObject readJson(File file) throws IOException, JSONException {
        AtomicFile atomic = new AtomicFile(file);
        try (InputStream input = atomic.openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                if (output.size() > MAX_EDITOR_STATE_BYTES)
                    throw new IOException("草稿参数过大");
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * AtomicFile swaps the new bytes in only at finishWrite, so a reader sees either the old JSON
     * or the new, never a partial file. On any failure, failWrite discards the half-written data
     * before the exception is rethrown.
     */
    public static void writeJson(File file, JSONObject value) throws IOException {
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomic.startWrite();
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (IOException | RuntimeException e) {
            if (output != null) atomic.failWrite(output);
            throw e;
        }
    }

    @Override
    public Resource get(boolean empty, boolean alternate) {
        ResourceLoader loader = (ResourceLoader) first;
        if (empty) return EmptyResource.INSTANCE;
        if (alternate) {
            if (second == null) second = new AdListenerAdapter(loader.get(false, true), 22);
            return (AdListenerAdapter) second;
        }
        if (third == null) third = new AdListenerAdapter(loader.get(false, false), 22);
        return (AdListenerAdapter) third;
    }

    @Override
    public void onFailed(int code, String message) {
        Log.w("devtag", "dynamic interstitial sdk start fail: " + code + ", " + message);
        AdDispatcher dispatcher = (AdDispatcher) third;
        String name = (String) first;
        dispatcher.mainHandler.post(new DeferredStep(8, this, name));
    }

    @Override
    public boolean encode(Object data, BufferedOutputStream stream) {
        DataWrapper wrapper = (DataWrapper) ((ValueHolder) data).get();
        ValueHolder resource = wrapper.resource;
        if (resource != null) return ((Identifiable) first).encode(resource, stream);
        return ((Identifiable) second).encode(wrapper.data, stream);
    }

    /**
     * Null-safe: an instance without a value set reports false instead of throwing.
     */
    public boolean hasValues() {
        ValueSet values = (ValueSet) first;
        return values != null && !values.isEmpty();
    }

    /**
     * A pending export is settled first, and if it completes, it is returned before export.json is
     * looked at. A stored record only counts if verifyExport still finds matching media; otherwise
     * this returns null, and so does a missing record.
     */
    public StoredImage loadExport() throws IOException, JSONException {
        StoredImage recovered = recoverPending();
        if (recovered != null) return recovered;
        File file = new File((File) second, "export.json");
        if (!file.isFile()) return null;
        StoredImage stored = new StoredImage(readJson(file));
        return verifyExport(stored) ? stored : null;
    }

    /**
     * Restores checkpoint.json over work.json when a checkpoint exists, and then deletes nothing.
     * Only without a checkpoint are the fixed draft files removed, then every background copy and
     * its temp. The final directory delete succeeds only if nothing else is left, and its result
     * is ignored.
     */
    public void clearDrafts() throws IOException {
        File directory = (File) second;
        // A checkpoint takes precedence: it is restored as the working state.
        if (new File(directory, "checkpoint.json").isFile()) {
            File work = workFile();
            File checkpoint = new File(directory, "checkpoint.json");
            JSONObject value;
            try {
                value = readJson(checkpoint);
            } catch (JSONException e) {
                throw new IOException("草稿参数无法读取", e);
            }
            writeJson(work, value);
            return;
        }
        for (String name : new String[]{"work.json", "source", "source.tmp",
                "output.tmp", "export.json"}) {
            File file = new File(directory, name);
            if (file.exists() && !file.delete()) throw new IOException("草稿清理失败，请重试");
        }
        // listFiles returns null when the directory does not exist, so the background sweep is
        // skipped in that case.
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) {
            // Matches the names saveBackground produces, such as bg-<uuid>.source, and the .tmp
            // file it may leave during a copy.
            if (child.getName().matches("bg-[a-f0-9-]{36}\\.source(?:\\.tmp)?")
                    && !child.delete())
                throw new IOException("背景草稿清理失败，请重试");
        }
        directory.delete();
    }

    /**
     * Returns a cached export when the edit state and format match; otherwise it encodes the
     * bitmap and publishes it. The draft directory must already exist, because output.tmp is
     * created inside it.
     */
    public StoredImage exportBitmap(Bitmap image, EditState state, boolean png, int jpegQuality)
            throws IOException, JSONException {
        Context app = (Context) first;
        File directory = (File) second;
        // Cache key for this output. For PNG the quality part is always 100, so
        // "...{state}/true/100" is the same for any jpegQuality. For JPEG at quality 90 the key
        // ends in "/false/90".
        String key = state.toJsonString() + "/" + png + "/" + (png ? 100 : jpegQuality);
        // Settles a leftover export first. If that export was made for the same key, it is reused
        // rather than encoded again.
        StoredImage running = recoverPending();
        if (running != null) {
            if (key.equals(running.key)) return running;
        }
        File exportFile = new File(directory, "export.json");
        if (exportFile.isFile()) {
            StoredImage existing = new StoredImage(readJson(exportFile));
            if (key.equals(existing.key) && verifyExport(existing))
                return existing;
        }
        File output = new File(directory, "output.tmp");
        // The encoded bytes are synced to disk before any media row exists, so the copy below
        // never reads a partly flushed file.
        try (FileOutputStream stream = new FileOutputStream(output)) {
            if (!image.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    jpegQuality, stream))
                throw new IOException("图片编码失败");
            stream.getFD().sync();
        } catch (IOException | RuntimeException e) {
            output.delete();
            throw e;
        }
        Uri media = null;
        // Once the ready record is written, a failure must not delete the media.
        boolean prepared = false;
        try {
            ContentValues values = new ContentValues();
            File parent = directory.getParentFile();
            // Names the media "collage-…" when the draft directory's grandparent is
            // files/album-collage, as in files/album-collage/a/b, and "edit-…" otherwise. The
            // timestamp and 8 UUID characters keep the names apart.
            String file = parent != null && parent.getParentFile() != null
                    && parent.getParentFile().getCanonicalFile()
                    .equals(new File(app.getFilesDir(), "album-collage").getCanonicalFile())
                    ? "collage-" : "edit-";
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file
                    + System.currentTimeMillis() + "-"
                    + UUID.randomUUID().toString().substring(0, 8) + (png ? ".png" : ".jpg"));
            values.put(MediaStore.MediaColumns.MIME_TYPE, png ? "image/png" : "image/jpeg");
            values.put(MediaStore.MediaColumns.WIDTH, image.getWidth());
            values.put(MediaStore.MediaColumns.HEIGHT, image.getHeight());
            // From Android Q on, the row is hidden while pending and placed under the pictures
            // directory. Older versions skip both columns, and clearPending does nothing for them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                        + "/OmniCamera");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            }
            media = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            if (media == null) throw new IOException("无法创建相册文件");
            // The "ready": false record is written before any bytes go to the media. If the
            // process dies now, recoverPending sees not-ready and deletes the orphaned row.
            writeJson(pendingFile(), new JSONObject().put("uri", media.toString())
                    .put("ready", false));
            try (OutputStream stream = app.getContentResolver().openOutputStream(media, "w");
                 InputStream input = new FileInputStream(output)) {
                if (stream == null) throw new IOException("无法写入相册");
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) stream.write(buffer, 0, read);
                stream.flush();
            }
            // The ready record holds everything verifyExport checks: size, dimensions and the
            // uri's authority. Restart recovery can then finish publishing without this bitmap.
            JSONObject pending = new JSONObject().put("uri", media.toString())
                    .put("mime", png ? "image/png" : "image/jpeg")
                    .put("width", image.getWidth()).put("height", image.getHeight())
                    .put("bytes", output.length()).put("key", key)
                    .put("ready", true);
            StoredImage stored = new StoredImage(pending);
            if (!verifyExport(stored))
                throw new IOException("导出文件校验失败");
            // The order is: record ready, mark prepared, publish, write export.json, drop the
            // pending record. A crash after this write is finished by recoverPending instead of
            // rolled back.
            writeJson(pendingFile(), pending);
            prepared = true;
            clearPending(media);
            writeJson(exportFile, stored.toJson());
            new AtomicFile(pendingFile()).delete();
            DraftFiles.recordExport(app, directory, stored.uri);
            return stored;
        } catch (IOException | JSONException | RuntimeException e) {
            // Before the ready record exists, a failure removes the half-made media and its
            // pending record. A cleanup error is only logged so the first exception still reaches
            // the caller. After prepared is set, the media is kept for recovery.
            if (media != null && !prepared) {
                try {
                    deleteMedia(media);
                    new AtomicFile(pendingFile()).delete();
                } catch (Exception cleanup) {
                    Log.w("ImageEditor", "Incomplete media cleanup deferred", cleanup);
                }
            }
            throw e;
        } finally {
            // The temporary encoding is removed on every path, success included, because the media
            // now holds the bytes.
            output.delete();
        }
    }

    @Override
    public String getId() {
        // first and second are the two delegates whose ids are combined.
        if (third == null) third = ((Identifiable) first).getId() + ((Identifiable) second).getId();
        return (String) third;
    }

    /**
     * Reflection mode: second is the method name, third the parameter types and first an optional
     * required return type. Returns null when the class has no such public method, or when the
     * return type cannot be assigned to the required one. A null return type accepts any.
     */
    public Method findMethod(Class type) {
        String name = (String) second;
        Class[] parameterTypes = (Class[]) third;
        Method method;
        try {
            method = type.getMethod(name, parameterTypes);
            if ((method.getModifiers() & Modifier.PUBLIC) == 0) method = null;
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method != null) {
            Class returnType = (Class) first;
            if (returnType != null && !returnType.isAssignableFrom(method.getReturnType()))
                return null;
        }
        return method;
    }

    /**
     * Copies the picked image into the draft directory under a fresh bg-<uuid>.source name and
     * returns that name. Unlike saveSource, this does not create the directory.
     */
    public String saveBackground(Uri source) throws IOException {
        String name = "bg-" + UUID.randomUUID() + ".source";
        File draftDir = (File) second;
        File target = new File(draftDir, name);
        File temp = new File(draftDir, TextUtils2.concat(name, ".tmp"));
        try (InputStream input = ((Context) first).getContentResolver().openInputStream(source);
             FileOutputStream output = new FileOutputStream(temp)) {
            if (input == null) throw new IOException("背景图片无法读取");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before each chunk. A 65536-byte read needs at least 1114112 usable
                // bytes, so the copy stops with 1 MiB still free.
                if (draftDir.getUsableSpace() < read + MAX_BACKGROUND_STORAGE_MARGIN)
                    throw new IOException("存储空间不足，无法保存背景图片");
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        } catch (IOException | RuntimeException e) {
            temp.delete();
            throw e;
        }
        try {
            // The copy is renamed into place only if it decodes as an image, so callers never see
            // a non-image under the final name. After a successful rename the finally delete finds
            // nothing; after a failure it removes the temp.
            BitmapUtils.readImageBounds(temp);
            if (!temp.renameTo(target)) throw new IOException("背景图片保存失败");
        } finally {
            temp.delete();
        }
        return name;
    }

    /**
     * Creates the draft directory if needed, then copies the picked image to the source file in
     * third. It uses the same temp, space check, sync and validate-then-rename steps as
     * saveBackground, so an existing source is only replaced by a decodable copy.
     */
    public void saveSource(Uri source) throws IOException {
        File draftDir = (File) second;
        if (!draftDir.isDirectory() && !draftDir.mkdirs())
            throw new IOException("无法创建草稿目录，请检查存储空间");
        File temp = new File(draftDir, "source.tmp");
        try (InputStream input = ((Context) first).getContentResolver().openInputStream(source);
             FileOutputStream output = new FileOutputStream(temp)) {
            if (input == null)
                throw new IOException("照片无法读取，请重新选择");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (draftDir.getUsableSpace() < read + MAX_BACKGROUND_STORAGE_MARGIN)
                    throw new IOException("存储空间不足，无法保留可编辑源图");
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        } catch (IOException | RuntimeException e) {
            temp.delete();
            throw e;
        }
        try {
            BitmapUtils.readImageBounds(temp);
            if (!temp.renameTo((File) third)) throw new IOException("无法保留源图");
        } finally {
            temp.delete();
        }
    }

    /**
     * A missing method is an AssertionError. An exception from the target method is rethrown as
     * the InvocationTargetException itself, unwrapped and undeclared, so callers see that wrapper
     * type.
     */
    public Object invoke(Object target, Object... args) {
        Method method = findMethod(target.getClass());
        if (method == null)
            throw new AssertionError("Method " + (String) second + " not supported for object " + target);
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            AssertionError error = new AssertionError("Unexpectedly could not call: " + method);
            error.initCause(e);
            throw error;
        } catch (InvocationTargetException e) {
            throw DraftStore.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Unlike invoke, a missing method or an access failure is silently skipped. A runtime
     * exception thrown by the method propagates as is, and any other throwable is wrapped in an
     * AssertionError.
     */
    public void invokeOptional(SSLSocket socket, Object... args) {
        try {
            Method method = findMethod(socket.getClass());
            if (method == null) return;
            try {
                method.invoke(socket, args);
            } catch (IllegalAccessException ignored) {
            }
        } catch (InvocationTargetException e) {
            Throwable target = e.getTargetException();
            if (target instanceof RuntimeException) throw (RuntimeException) target;
            AssertionError error = new AssertionError("Unexpected exception");
            error.initCause(target);
            throw error;
        }
    }

    public File pendingFile() {
        return new File((File) second, "export-pending.json");
    }

    /**
     * From Android Q on, clears the pending flag so the image becomes visible, and requires
     * exactly one updated row. On earlier versions there is no flag and this does nothing.
     */
    public void clearPending(Uri media) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (((Context) first).getContentResolver().update(media, values, null, null) != 1)
                throw new IOException("图片发布到相册失败");
        }
    }

    /**
     * Accepts only content uris whose authority equals LOCAL_FILE_HOST. When the provider reports
     * a length, it must equal the recorded byte count; a length of -1 (unknown) skips that check.
     * The decoded bounds must equal the recorded width and height. Any exception counts as a
     * failed check.
     */
    public boolean verifyExport(StoredImage image) {
        Uri uri = image.uri;
        if (!"content".equals(uri.getScheme()) || !LOCAL_FILE_HOST.equals(uri.getAuthority()))
            return false;
        try (AssetFileDescriptor asset = ((Context) first).getContentResolver()
                .openAssetFileDescriptor(uri, "r")) {
            if (asset == null || asset.getLength() >= 0
                    && asset.getLength() != image.bytes) return false;
            try (InputStream input = asset.createInputStream()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(input, null, options);
                return options.outWidth == image.width && options.outHeight == image.height;
            }
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns null when there is no pending record. A ready record that still verifies is
     * published, stored as export.json and recorded, the same as the tail of exportBitmap.
     * Anything else means the export never finished, so its media and record are deleted. A record
     * without "uri" throws JSONException.
     */
    public StoredImage recoverPending() throws IOException, JSONException {
        File directory = (File) second;
        if (!pendingFile().isFile()) return null;
        JSONObject pending = readJson(pendingFile());
        Uri uri = Uri.parse(pending.getString("uri"));
        if (pending.optBoolean("ready")) {
            StoredImage image = new StoredImage(pending);
            if (verifyExport(image)) {
                clearPending(uri);
                writeJson(new File(directory, "export.json"), image.toJson());
                new AtomicFile(pendingFile()).delete();
                DraftFiles.recordExport((Context) first, directory, image.uri);
                return image;
            }
        }
        deleteMedia(uri);
        new AtomicFile(pendingFile()).delete();
        return null;
    }

    /**
     * Refuses to delete any uri that does not belong to the media authority. This way a corrupted
     * pending record cannot remove an unrelated row.
     */
    public void deleteMedia(Uri uri) throws IOException {
        if (!"content".equals(uri.getScheme()) || !LOCAL_FILE_HOST.equals(uri.getAuthority()))
            throw new IOException("导出记录无效");
        ((Context) first).getContentResolver().delete(uri, null, null);
    }

    public File workFile() {
        return new File((File) second, "work.json");
    }

    @Override
    public void success() {
        AdDispatcher dispatcher = (AdDispatcher) third;
        String name = (String) first;
        Runnable callback = (Runnable) second;
        dispatcher.mainHandler.post(new AdFlowStep(5, this, name, callback));
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so this throws the given throwable unchanged. The
        // declared return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
