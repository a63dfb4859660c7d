package com.dorrato.dgncamera.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AtomicFile;

import com.dorrato.dgncamera.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Files the app keeps under filesDir: draft folders (one direct child per id, never a path that
 * leaves its parent), the save settings shared by every exporter (prefs "tool_save_settings") and
 * the index of the works the app has saved to the gallery (works.json, keyed by uri).
 */
public final class DraftFiles {
    public static final String[] DRAFT_DIRS = {"image-editor", "batch-watermark", "image-compression", "album-collage", "gif-maker", "collage-drafts"};

    private DraftFiles() {}

    /** The direct child directory name of parent; a name with a separator or dots is refused. */
    public static File childDir(File parent, String name) throws IOException {
        return childFile(parent, name);
    }

    public static File childFile(File parent, String name) throws IOException {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\"))
            throw new IOException("Invalid name");
        File file = new File(parent, name);
        if (!file.getCanonicalFile().getParentFile().equals(parent.getCanonicalFile())) throw new IOException("Invalid path");
        return file;
    }

    /** Deletes the child directory name of parent with everything in it. */
    public static void removeDir(File parent, String name) throws IOException {
        deleteTree(childDir(parent, name));
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        if (file.exists() && !file.delete()) throw new IOException("Cannot delete " + file.getName());
    }

    /** Tintable icons of the editor stickers, indexed like stickerLabels. */
    public static final int[] stickerIcons = {R.drawable.editor_sticker_heart, R.drawable.editor_sticker_star,
            R.drawable.editor_sticker_arrow, R.drawable.editor_sticker_check, R.drawable.editor_sticker_circle};

    /**
     * Text and sticker layers in layer space as renderEdited draws them: centred on the layer, in
     * canvas pixels at scale 1; a sticker includes its box.
     */
    public static RectF layerBounds(AnnotationLayer layer, ImageLayout layout) {
        StaticLayout lines = textLayout(layer, Math.min(layout.imageWidth, layout.imageHeight), new Paint(Paint.ANTI_ALIAS_FLAG));
        float pad = layer.kind == 1 ? lines.getPaint().getTextSize() / 3f : 0f;
        return new RectF(-lines.getWidth() / 2f - pad, -lines.getHeight() / 2f - pad, lines.getWidth() / 2f + pad, lines.getHeight() / 2f + pad);
    }

    /** Layer space to canvas pixels: scale, rotate, then move to the layer's point on the image. */
    public static Matrix layerMatrix(AnnotationLayer layer, EditState state, ImageLayout layout) {
        float[] center = layout.imageToView(state, layer.x, layer.y);
        Matrix matrix = new Matrix();
        matrix.setScale(layer.scale, layer.scale);
        matrix.postRotate(layer.angle);
        matrix.postTranslate(center[0], center[1]);
        return matrix;
    }

    /**
     * The lines of a text layer (font 0..3 = default, serif, monospace, bold, as the editor's font
     * buttons; align 0..2) or a sticker's name, sized by unit, the shorter side of the photo.
     */
    public static StaticLayout textLayout(AnnotationLayer layer, float unit, Paint paint) {
        TextPaint text = new TextPaint(paint);
        text.setTextSize(Math.max(1f, layer.size * unit));
        String content = layer.kind == 0 ? layer.text
                : stickerLabels[Math.max(0, Math.min(stickerLabels.length - 1, layer.sticker))];
        if (layer.kind == 0) {
            text.setTypeface(layer.font == 1 ? Typeface.SERIF : layer.font == 2 ? Typeface.MONOSPACE
                    : layer.font == 3 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        int width = Math.max(1, Math.round(layer.kind == 0 ? layer.boxWidth * unit / Math.max(0.01f, layer.scale) * 1.5f
                : text.measureText(content) + 1));
        return StaticLayout.Builder.obtain(content, 0, content.length(), text, width)
                .setAlignment(layer.align == 1 ? Layout.Alignment.ALIGN_CENTER
                        : layer.align == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL).build();
    }

    public static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("tool_save_settings", Context.MODE_PRIVATE);
    }

    public static boolean readOutputPng(Context context) { return settings(context).getBoolean("png", false); }

    /** Photo quality 1..100. */
    public static int readQuality(Context context) { return Math.max(1, Math.min(100, settings(context).getInt("photo_quality", 95))); }

    /** Collage quality 60..100. */
    public static int collageQuality(Context context) { return Math.max(60, Math.min(100, settings(context).getInt("collage_quality", 95))); }

    public static void writeSaveSettings(Context context, boolean png, int photoQuality, int collageQuality, boolean keepOriginal) throws IOException {
        if (!settings(context).edit().putBoolean("png", png).putInt("photo_quality", Math.max(1, Math.min(100, photoQuality)))
                .putInt("collage_quality", Math.max(60, Math.min(100, collageQuality))).putBoolean("keep_original", keepOriginal).commit())
            throw new IOException("Cannot save settings");
    }

    private static File recordsFile(Context context) { return new File(context.getFilesDir(), "works.json"); }

    /** The works index: uri string to {uri, folder, tag} or {uri, deleted}. */
    public static LinkedHashMap<String, JSONObject> loadRecords(Context context) throws IOException, JSONException {
        LinkedHashMap<String, JSONObject> records = new LinkedHashMap<>();
        File file = recordsFile(context);
        if (!file.isFile()) return records;
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            records.put(key, json.getJSONObject(key));
        }
        return records;
    }

    public static void saveRecords(Context context, LinkedHashMap<String, JSONObject> records) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (String key : records.keySet()) json.put(key, records.get(key));
        HomeCollageModel.writeJson(recordsFile(context), json);
    }

    /** Records a gallery item saved by the tool folder (a DRAFT_DIRS name) for its draft tag. */
    public static void indexExport(Context context, Uri uri, String folder, String tag) throws IOException, JSONException {
        synchronized (DraftFiles.class) {
            LinkedHashMap<String, JSONObject> records = loadRecords(context);
            records.remove(uri.toString());
            records.put(uri.toString(), new JSONObject().put("uri", uri.toString()).put("folder", folder).put("tag", tag)
                    .put("time", System.currentTimeMillis()));
            saveRecords(context, records);
        }
    }

    /** Records an export made from dir, a draft folder or a folder inside one. */
    public static void recordExport(Context context, File dir, Uri uri) throws IOException, JSONException {
        // The tool folder and the draft are the first two parts of dir under filesDir, so a batch
        // item (batch-watermark/<task>/<item>) is filed under its task.
        File files = context.getFilesDir().getAbsoluteFile(), draft = dir.getAbsoluteFile();
        while (draft.getParentFile() != null && draft.getParentFile().getParentFile() != null
                && !files.equals(draft.getParentFile().getParentFile())) draft = draft.getParentFile();
        indexExport(context, uri, draft.getParentFile() == null ? "" : draft.getParentFile().getName(), draft.getName());
    }

    /**
     * Reads the works index against MediaStore, newest first. Deleted records are skipped; records
     * whose row is gone or unreadable are counted in failed.
     */
    public static WorkHistory loadEntries(Context context) throws IOException, JSONException {
        LinkedHashMap<String, JSONObject> records;
        synchronized (DraftFiles.class) { records = loadRecords(context); }
        ArrayList<WorkItem> items = new ArrayList<>();
        int failed = 0;
        for (JSONObject record : records.values()) {
            if (record.optBoolean("deleted")) continue;
            Uri uri = Uri.parse(record.getString("uri"));
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
                    MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE}, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) { failed++; continue; }
                String name = cursor.getString(0);
                long added = cursor.getLong(4) * 1000L;
                items.add(0, new WorkItem(uri, name == null ? "" : name, cursor.getString(1) == null ? "image/jpeg" : cursor.getString(1),
                        cursor.getInt(2), cursor.getInt(3), added > 0 ? added : record.optLong("time"), cursor.getLong(5),
                        record.optString("folder"), record.optString("tag")));
            } catch (RuntimeException e) {
                failed++;
            }
        }
        return new WorkHistory(items, failed, "");
    }

    /** The draft directory id of parent; id must be a UUID string (36 lowercase hex or dashes). */
    public static File draftDir(File parent, String id) throws IOException {
        if (id == null || !id.matches("[a-f0-9-]{36}")) throw new IOException("草稿标识无效");
        return childDir(parent, id);
    }

    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new java.io.FileInputStream(source);
             java.io.OutputStream out = new java.io.FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
    }

    /** Bytes of every file under dir; a folder that can't be listed throws. */
    public static long diskUsage(File dir) throws IOException {
        if (dir.isFile()) return dir.length();
        File[] children = dir.listFiles();
        if (children == null) throw new IOException("Cannot list " + dir.getName());
        long total = 0;
        for (File child : children) total += diskUsage(child);
        return total;
    }

    /**
     * Removes the child directories of parent other than keepName that hold no work.json, i.e.
     * sessions abandoned before their first save. Saved drafts are kept.
     */
    public static void removeOthers(File parent, String keepName) throws IOException {
        File[] children = parent.listFiles();
        if (children != null) for (File child : children)
            if (child.isDirectory() && !child.getName().equals(keepName) && !new File(child, "work.json").exists()) deleteTree(child);
    }

    /**
     * The intent that reopens draft id of type (one of DRAFT_DIRS) in its own tool. The tools are
     * named, not referenced, so this helper does not depend on every screen.
     */
    public static Intent openIntent(Context context, String type, String id) throws IOException {
        String tools = DraftFiles.class.getPackage().getName() + ".";
        switch (type) {
            case "image-editor": return new Intent().setClassName(context, tools + "ImageEditorActivity").putExtra("draft", id);
            case "batch-watermark": return new Intent().setClassName(context, tools + "BatchWatermarkActivity").putExtra("task", id);
            case "image-compression": return new Intent().setClassName(context, tools + "ImageCompressionActivity").putExtra("task", id);
            case "album-collage": return new Intent().setClassName(context, tools + "AlbumCollageActivity").putExtra("draft", id);
            case "gif-maker": return new Intent().setClassName(context, tools + "GifMakerActivity").putExtra("draft", id);
            case "collage-drafts": return new Intent().setClassName(context, tools + "HomeActivity").putExtra("restore_collage", id)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            default: throw new IOException("草稿类型无效");
        }
    }

    /** Drops the index records of drafts whose folder is gone (deletion markers are kept). */
    public static void pruneRecords(Context context, LinkedHashMap<String, JSONObject> records) {
        for (Iterator<JSONObject> it = records.values().iterator(); it.hasNext(); ) {
            JSONObject record = it.next();
            String folder = record.optString("folder"), tag = record.optString("tag");
            if (!record.optBoolean("deleted") && !folder.isEmpty() && !tag.isEmpty()
                    && !new File(new File(context.getFilesDir(), folder), tag).exists()) it.remove();
        }
    }

    /** Names of the five editor stickers, indexed by AnnotationLayer.sticker. */
    public static final String[] stickerLabels = {"爱心", "星星", "箭头", "对勾", "圆圈"};

    /**
     * Puts the rendered photo on its canvas (canvas mode 0 = colour, 1 = background image of the
     * draft folder that is or holds output) and draws the annotation layers over it, in the geometry
     * of ImageLayout. With output a file, the result is written there (PNG when its name ends in
     * .png, else JPEG 95); an existing output is kept unless overwrite.
     */
    public static android.graphics.Bitmap renderEdited(android.app.Application application, android.graphics.Bitmap photo,
            int sourceWidth, int sourceHeight, EditState state, boolean edit, File output, boolean overwrite) throws IOException {
        ImageLayout layout = new ImageLayout(state, sourceWidth, sourceHeight, edit);
        boolean canvasMode = edit && state.canvasMode >= 0;
        if (!canvasMode && state.layers.isEmpty() && output == null) return photo;
        android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(canvasMode ? layout.canvasWidth : photo.getWidth(),
                canvasMode ? layout.canvasHeight : photo.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(result);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
        if (canvasMode) {
            canvas.drawColor(state.canvasColor);
            File background = state.canvasMode == 1 && !state.backgroundFile.isEmpty() && output != null
                    ? new File(output.isDirectory() ? output : output.getParentFile(), state.backgroundFile) : null;
            if (background != null && background.isFile()) {
                android.graphics.Bitmap image = BitmapUtils.decodeScaledBitmap(background, Math.max(layout.canvasWidth, layout.canvasHeight));
                // Centre-crops the background over the whole canvas.
                float scale = Math.max(layout.canvasWidth / (float) image.getWidth(), layout.canvasHeight / (float) image.getHeight());
                float w = image.getWidth() * scale, h = image.getHeight() * scale;
                canvas.drawBitmap(image, null, new android.graphics.RectF((layout.canvasWidth - w) / 2f, (layout.canvasHeight - h) / 2f,
                        (layout.canvasWidth + w) / 2f, (layout.canvasHeight + h) / 2f), paint);
                image.recycle();
            }
            canvas.drawBitmap(photo, null, new android.graphics.RectF(layout.imageLeft, layout.imageTop,
                    layout.imageLeft + layout.imageWidth, layout.imageTop + layout.imageHeight), paint);
        } else {
            canvas.drawBitmap(photo, 0, 0, paint);
        }
        // Layer sizes are fractions of the shorter side of the photo as drawn.
        float unit = Math.min(layout.imageWidth, layout.imageHeight) * (canvasMode ? 1f : result.getWidth() / layout.imageWidth);
        float sx = canvasMode ? 1f : result.getWidth() / (float) layout.canvasWidth, sy = canvasMode ? 1f : result.getHeight() / (float) layout.canvasHeight;
        for (AnnotationLayer layer : state.layers) {
            paint.setColor(layer.color);
            paint.setAlpha(255);
            if (layer.kind >= 2) {
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                paint.setStrokeWidth(Math.max(1f, layer.strokeWidth * unit));
                // Kind 3 is a privacy mask: opaque, a filled rectangle (shape 2) or a wide smear, in
                // its colour (effect 0) or as a mosaic (1) or blur (2) of the picture under it.
                if (layer.kind == 3 && layer.shape == 2) paint.setStyle(android.graphics.Paint.Style.FILL);
                if (layer.kind == 3 && layer.effect > 0) {
                    int step = layer.effect == 1 ? 24 : 12;
                    android.graphics.Bitmap small = android.graphics.Bitmap.createScaledBitmap(result,
                            Math.max(1, result.getWidth() / step), Math.max(1, result.getHeight() / step), layer.effect == 2);
                    paint.setShader(new android.graphics.BitmapShader(android.graphics.Bitmap.createScaledBitmap(small,
                            result.getWidth(), result.getHeight(), layer.effect == 2),
                            android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP));
                }
                android.graphics.Path path = new android.graphics.Path();
                int count = layer.points.size() / 2;
                float[] first = layout.imageToView(state, layer.points.get(0), layer.points.get(1));
                float[] last = layout.imageToView(state, layer.points.get(count * 2 - 2), layer.points.get(count * 2 - 1));
                float x0 = first[0] * sx, y0 = first[1] * sy, x1 = last[0] * sx, y1 = last[1] * sy;
                // Shape 0 is the free stroke, 1 a line, 2 a rectangle and 3 an oval between the
                // first and the last point.
                if (layer.shape == 1) {
                    path.moveTo(x0, y0);
                    path.lineTo(x1, y1);
                } else if (layer.shape == 2) {
                    path.addRect(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), android.graphics.Path.Direction.CW);
                } else if (layer.shape == 3) {
                    path.addOval(new android.graphics.RectF(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1)), android.graphics.Path.Direction.CW);
                } else {
                    path.moveTo(x0, y0);
                    for (int i = 1; i < count; i++) {
                        float[] p = layout.imageToView(state, layer.points.get(i * 2), layer.points.get(i * 2 + 1));
                        path.lineTo(p[0] * sx, p[1] * sy);
                    }
                    if (count == 1) path.lineTo(x0 + 0.01f, y0);
                }
                canvas.drawPath(path, paint);
                paint.setShader(null);
                paint.setStyle(android.graphics.Paint.Style.FILL);
                continue;
            }
            float[] centre = layout.imageToView(state, layer.x, layer.y);
            canvas.save();
            canvas.translate(centre[0] * sx, centre[1] * sy);
            canvas.rotate(layer.angle);
            canvas.scale(layer.scale, layer.scale);
            android.text.StaticLayout lines = textLayout(layer, unit, paint);
            android.text.TextPaint text = lines.getPaint();
            int width = lines.getWidth();
            canvas.translate(-width / 2f, -lines.getHeight() / 2f);
            if (layer.kind == 1) {
                // A sticker is its name in an outlined round box of its colour.
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, text.getTextSize() / 10f));
                float pad = text.getTextSize() / 3f;
                canvas.drawRoundRect(-pad, -pad, width + pad, lines.getHeight() + pad, pad * 2, pad * 2, paint);
                paint.setStyle(android.graphics.Paint.Style.FILL);
            }
            lines.draw(canvas);
            canvas.restore();
        }
        if (output != null && !output.isDirectory() && (overwrite || !output.exists())) {
            try (java.io.OutputStream out = new java.io.FileOutputStream(output)) {
                boolean png = output.getName().endsWith(".png");
                if (!result.compress(png ? android.graphics.Bitmap.CompressFormat.PNG : android.graphics.Bitmap.CompressFormat.JPEG, 95, out))
                    throw new IOException("图片写入失败");
            }
        }
        return result;
    }

    /** Throws when the uri cannot be opened for reading. */
    public static void ensureReadable(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new FileNotFoundException("作品无法读取");
        }
    }

    /** Decodes source upright and scales it to the size the compression settings ask for. */
    public static android.graphics.Bitmap renderSourceBitmap(File source, CompressionSettings settings) throws IOException {
        android.graphics.Bitmap decoded = BitmapUtils.loadOrientedBitmap(source, false);
        int[] size = settings.computeSize(decoded.getWidth(), decoded.getHeight());
        if (size[0] == decoded.getWidth() && size[1] == decoded.getHeight()) return decoded;
        android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(decoded, size[0], size[1], true);
        decoded.recycle();
        return scaled;
    }

    /**
     * Bottom-sheet name prompt (up to 30 characters). The callback gets the text; when it throws,
     * its message is shown in the sheet, which stays open with the input kept.
     */
    public static void promptSave(android.app.Activity activity, String title, String initial, String hint, TextInputCallback callback) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        com.google.android.material.bottomsheet.BottomSheetDialog dialog = new com.google.android.material.bottomsheet.BottomSheetDialog(activity);
        android.view.View sheet = activity.getLayoutInflater().inflate(com.dorrato.dgncamera.R.layout.dialog_image_editor, null);
        ((android.widget.TextView) sheet.findViewById(com.dorrato.dgncamera.R.id.editor_dialog_title)).setText(title);
        android.widget.TextView message = sheet.findViewById(com.dorrato.dgncamera.R.id.editor_dialog_message);
        message.setVisibility(android.view.View.GONE);
        androidx.appcompat.widget.AppCompatEditText input = new androidx.appcompat.widget.AppCompatEditText(
                new androidx.appcompat.view.ContextThemeWrapper(activity, com.dorrato.dgncamera.R.style.EditorInputTheme));
        input.setSingleLine(true);
        input.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(30)});
        input.setHint(hint);
        input.setText(initial);
        input.setSelection(input.length());
        ((android.widget.FrameLayout) sheet.findViewById(com.dorrato.dgncamera.R.id.editor_dialog_content)).addView(input);
        android.widget.LinearLayout actions = sheet.findViewById(com.dorrato.dgncamera.R.id.editor_dialog_actions);
        String[] labels = {"保存", "取消"};
        for (int i = 0; i < labels.length; i++) {
            androidx.appcompat.widget.AppCompatButton button = new androidx.appcompat.widget.AppCompatButton(activity);
            button.setText(labels[i]);
            button.setAllCaps(false);
            button.setTextColor(i == 0 ? 0xFF101416 : 0xFFFFFFFF);
            button.setBackgroundResource(com.dorrato.dgncamera.R.drawable.tools_card);
            button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(i == 0 ? 0xFFFFC541 : 0xFF30383D));
            actions.addView(button, new android.widget.LinearLayout.LayoutParams(-1,
                    Math.round(52 * activity.getResources().getDisplayMetrics().density)));
            if (i == 1) {
                button.setOnClickListener(view -> dialog.dismiss());
                continue;
            }
            button.setOnClickListener(view -> {
                try {
                    callback.onText(input.getText() == null ? "" : input.getText().toString());
                    dialog.dismiss();
                } catch (Exception e) {
                    // Empty or duplicate names and a changed list keep the sheet and the input.
                    message.setText(e.getMessage() == null ? "保存失败，请重试" : e.getMessage());
                    message.setVisibility(android.view.View.VISIBLE);
                }
            });
        }
        if (activity instanceof androidx.lifecycle.LifecycleOwner) {
            androidx.lifecycle.LifecycleOwner owner = (androidx.lifecycle.LifecycleOwner) activity;
            DialogDismissObserver observer = new DialogDismissObserver(dialog);
            owner.getLifecycle().addObserver(observer);
            dialog.setOnDismissListener(d -> owner.getLifecycle().removeObserver(observer));
        }
        dialog.setContentView(sheet);
        dialog.show();
    }

    /** Every frame of a GIF, scaled to at most 160 px wide, for the work detail frame strip. */
    public static ArrayList<android.graphics.Bitmap> decodeFrames(byte[] gif) throws IOException {
        com.bumptech.glide.gifdecoder.StandardGifDecoder decoder = new com.bumptech.glide.gifdecoder.StandardGifDecoder(
                new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
                    @Override public android.graphics.Bitmap obtain(int width, int height, android.graphics.Bitmap.Config config) { return android.graphics.Bitmap.createBitmap(width, height, config); }
                    @Override public void release(android.graphics.Bitmap bitmap) { bitmap.recycle(); }
                    @Override public byte[] obtainByteArray(int size) { return new byte[size]; }
                    @Override public void release(byte[] bytes) {}
                    @Override public int[] obtainIntArray(int size) { return new int[size]; }
                    @Override public void release(int[] array) {}
                });
        if (decoder.read(gif) != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK || decoder.getFrameCount() == 0) throw new IOException("GIF 帧无法读取");
        ArrayList<android.graphics.Bitmap> frames = new ArrayList<>();
        for (int i = 0; i < decoder.getFrameCount(); i++) {
            decoder.advance();
            android.graphics.Bitmap frame = decoder.getNextFrame();
            if (frame == null) throw new IOException("GIF 帧无法读取");
            int width = Math.min(160, frame.getWidth());
            frames.add(android.graphics.Bitmap.createScaledBitmap(frame, width, Math.max(1, frame.getHeight() * width / frame.getWidth()), true));
        }
        decoder.clear();
        return frames;
    }

    /**
     * Where the dual camera's main picture sits, as fractions of the canvas (left, top, right,
     * bottom): the upper half when stacked, else the whole canvas.
     */
    public static float[] primaryBounds(boolean stacked) {
        return stacked ? new float[]{0f, 0f, 1f, .5f} : new float[]{0f, 0f, 1f, 1f};
    }

    /** The second picture: the lower half when stacked, else an inset window at the top right. */
    public static float[] secondaryBounds(boolean stacked) {
        return stacked ? new float[]{0f, .5f, 1f, 1f} : new float[]{.6f, .05f, .95f, .35f};
    }
}
