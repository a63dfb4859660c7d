/*
 * Imports user-picked images into per-asset folders under the app files directory, crops and
 * re-encodes captured photos in place, and renders text-and-image watermark panels onto bitmaps.
 * It also blurs bitmaps, keeps template and favourite settings, finds where an asset id is
 * referenced, and shows a bottom-sheet dialog. applyWatermark takes the title and field text,
 * loads the chosen asset from the same assets folder that importAssetFromUri fills, and hands
 * everything to renderWatermark, which lays the text out with buildTextLayout. State is shared
 * through the SharedPreferences files "watermark_assets", "batch_watermark" and "home_watermark".
 * listAssets runs migrateLegacyAssets before listing, and both importAssetFromUri and listAssets
 * lock on the class.
 */
package com.dorrato.dgncamera.home;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.system.ErrnoException;
import android.system.Os;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdNavigationActivity;
import com.dorrato.dgncamera.activity.AdPageActivity;

import app.editor.draft.DraftStore;

import textutil.TextUtils2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, and being abstract the class cannot be instantiated directly.
 */
public abstract class WatermarkImageUtils {
    /**
     * Copies the image behind the uri into assets/<new uuid>/source, checks that it decodes, and
     * records its kind (0 or 1, the same values getLegacyAssetFile uses) under "kind_<id>". Any
     * failure, including OutOfMemoryError, deletes the new folder and is rethrown as an
     * IOException, so a failed import leaves no partial asset behind.
     */
    public static synchronized String importAssetFromUri(Context context, Uri uri, int kind) throws IOException {
        if (kind != 0 && kind != 1) throw new IOException("素材类型无效");
        String id = UUID.randomUUID().toString();
        File directory = DraftFiles.childDir(getAssetsDir(context), id);
        // mkdirs also returns false when the folder already exists, so an id collision fails here
        // instead of overwriting another asset.
        if (!directory.mkdirs()) throw new IOException("无法创建素材目录");
        try {
            File source = DraftFiles.childFile(DraftFiles.childDir(getAssetsDir(context), id), "source");
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(source)) {
                if (input == null) throw new IOException("图片无法读取，请重新选择");
                byte[] buffer = new byte[65536];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The running total is checked before the chunk is written, so the stored file
                    // never goes past 20 MB; a stream one byte over fails with nothing extra
                    // written.
                    if (total > 20L * 1024 * 1024) throw new IOException("Logo或签名图片不能超过20MB");
                    // Each write needs the chunk size plus 1 MB of free space in the target
                    // folder.
                    if (directory.getUsableSpace() < read + 1024L * 1024) throw new IOException("剩余空间不足");
                    output.write(buffer, 0, read);
                }
                // Flushing to disk first means the decode check below reads the complete bytes.
                output.getFD().sync();
            }
            // Decoding once only proves the file is a readable image, so the bitmap is recycled
            // straight away; a null result would also fail here on the recycle call and be cleaned
            // up by the catch.
            BitmapUtils.loadOrientedBitmap(source, true).recycle();
            // commit is synchronous, so the kind is on disk before the id is returned; listAssets
            // falls back to kind 0 when this key is missing.
            if (!context.getSharedPreferences("watermark_assets", 0).edit().putInt("kind_" + id, kind).commit())
                throw new IOException("无法记录素材");
            return id;
        } catch (Exception | OutOfMemoryError error) {
            try {
                // A cleanup failure is swallowed so that the original error is what the caller
                // sees.
                DraftFiles.removeDir(getAssetsDir(context), id);
            } catch (IOException ignored) {
            }
            throw new IOException(error.getMessage() == null ? "图片导入失败" : error.getMessage(), error);
        }
    }

    /**
     * Center-crops the photo file to aspectRatio (0 or less keeps its current aspect), applies the
     * EXIF orientation to the pixels, optionally draws the overlay image, and replaces the file
     * through a temporary file and a rename.
     */
    public static void cropImageFile(File file, float aspectRatio, long captureTimeMillis, Watermark image, boolean isPng, int jpegQuality, boolean force) throws IOException {
        if (jpegQuality < 1 || jpegQuality > 100) throw new IOException("照片质量无效");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode gives the dimensions without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Invalid JPEG");
        ExifInterface exif = new ExifInterface(file.getPath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // EXIF orientations 5 to 8 include a quarter turn, so width and height swap; a 4000x3000
        // file with orientation 6 has a displayed aspect of 0.75.
        float currentAspect = orientation >= 5 && orientation <= 8 ? (float) options.outHeight / options.outWidth : (float) options.outWidth / options.outHeight;
        float targetAspect = aspectRatio > 0 ? aspectRatio : currentAspect;
        // With no overlay and no force, a file already within 0.002 of the target aspect is left
        // untouched, for example 4000x3000 with a target of 1.3333.
        if (!force && image == null && Math.abs(currentAspect - targetAspect) < 0.002f) return;
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = 1;
        Runtime runtime = Runtime.getRuntime();
        // The budget is half of the heap still obtainable (max minus used, where used is total
        // minus free), with a floor of 8 MB.
        long available = Math.max(8L * 1024 * 1024, (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 2);
        // The estimate budgets 12 bytes per source pixel, or 16 with an overlay, divided by the
        // sample size squared. For 12M pixels and a 64 MB budget, 144 MB is too much, so the
        // sample becomes 2 and 36 MB fits.
        while ((long) options.outWidth * options.outHeight * (image == null ? 12 : 16) / decodeOptions.inSampleSize / decodeOptions.inSampleSize > available)
            decodeOptions.inSampleSize *= 2;
        // The temporary file sits beside the original so the rename stays on the same filesystem.
        File temp = new File(file.getPath() + ".crop");
        Bitmap decoded = null, rotated = null, output = null;
        try {
            decoded = BitmapFactory.decodeFile(file.getPath(), decodeOptions);
            if (decoded == null) throw new IOException("Cannot decode JPEG");
            Matrix matrix = new Matrix();
            // Orientation 1 and unknown values keep the identity matrix; 2 and 4 mirror, 3 turns
            // 180 degrees, 6 and 8 turn a quarter, and 5 and 7 turn and then mirror.
            switch (orientation) {
                case 2: matrix.setScale(-1, 1); break;
                case 3: matrix.setRotate(180); break;
                case 4: matrix.setScale(1, -1); break;
                case 5: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case 6: matrix.setRotate(90); break;
                case 7: matrix.setRotate(270); matrix.postScale(-1, 1); break;
                case 8: matrix.setRotate(270); break;
            }
            // createBitmap may return the source object itself when nothing changes, which is why
            // every recycle below compares identities first.
            rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            // For a 3000x4000 image and a target of 1, the size is 3000x3000, giving x 0 and y
            // 500.
            int[] size = computeCropSize(rotated.getWidth(), rotated.getHeight(), targetAspect);
            int x = (rotated.getWidth() - size[0]) / 2;
            int y = (rotated.getHeight() - size[1]) / 2;
            output = Bitmap.createBitmap(rotated, x, y, size[0], size[1]);
            if (image != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(image.imageBytes, 0, image.imageBytes.length);
                if (bitmap == null) throw new IOException("Invalid watermark PNG");
                try {
                    // Canvas needs a mutable bitmap and the cropped result may not be mutable, so
                    // drawing happens on an ARGB_8888 copy.
                    Bitmap copy = output.copy(Bitmap.Config.ARGB_8888, true);
                    if (copy == null) throw new IOException("Cannot create export bitmap");
                    // The overlay width is a fraction of the photo width and its height keeps the
                    // overlay's own aspect; on a 3000-wide photo, scale 0.2 gives 600 wide, and a
                    // 400x200 overlay becomes 600x300.
                    float drawWidth = copy.getWidth() * image.scale;
                    float drawHeight = drawWidth * bitmap.getHeight() / bitmap.getWidth();
                    // Offsets are fractions of the photo size, clamped so the overlay stays
                    // inside; offsetX 0.9 gives 2700, which is clamped to 3000-600=2400. An
                    // overlay wider than the photo is pinned to 0.
                    float left = Math.max(0, Math.min(copy.getWidth() - drawWidth, copy.getWidth() * image.offsetX));
                    float top = Math.max(0, Math.min(copy.getHeight() - drawHeight, copy.getHeight() * image.offsetY));
                    new Canvas(copy).drawBitmap(bitmap, null, new RectF(left, top, left + drawWidth, top + drawHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
                    // The pre-copy crop is freed at once unless it is the same object as an
                    // earlier bitmap that the finally block still frees.
                    if (output != rotated && output != decoded) output.recycle();
                    output = copy;
                } finally {
                    bitmap.recycle();
                }
            }
            try (FileOutputStream stream = new FileOutputStream(temp)) {
                // Android ignores the quality value for PNG, which is lossless.
                if (!output.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, jpegQuality, stream))
                    throw new IOException("JPEG encode failed");
                stream.getFD().sync();
            }
            // Bitmap.compress writes no EXIF. For JPEG, orientation is set to 1 because the pixels
            // are already turned, the capture time is written in the device's default time zone,
            // and only the user comment is carried over from the original file.
            if (!isPng) {
                ExifInterface newExif = new ExifInterface(temp.getPath());
                newExif.setAttribute(ExifInterface.TAG_ORIENTATION, "1");
                newExif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(captureTimeMillis)));
                String comment = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                if (comment != null) newExif.setAttribute(ExifInterface.TAG_USER_COMMENT, comment);
                newExif.saveAttributes();
            }
            try {
                // rename replaces the original in one step, so readers see either the old file or
                // the finished new one.
                Os.rename(temp.getPath(), file.getPath());
            } catch (ErrnoException error) {
                throw new IOException("Cannot replace cropped photo", error);
            }
        } catch (OutOfMemoryError error) {
            throw new IOException("Insufficient memory to crop", error);
        } finally {
            // These checks free each distinct bitmap exactly once, even when createBitmap returned
            // its source object. The temporary file is still present only if the rename did not
            // happen.
            if (output != null && output != rotated && output != decoded) output.recycle();
            if (rotated != null && rotated != decoded) rotated.recycle();
            if (decoded != null) decoded.recycle();
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Returns a new, small blurred bitmap whose longest side is at most radius pixels, never
     * enlarged; the caller must stretch it. For 4000x3000 with radius 100, the ratio is 0.025,
     * giving 100x75, and a radius of 0 gives 1x1.
     */
    public static Bitmap createBlurredBitmap(Bitmap bitmap, int radius) {
        float ratio = Math.min(1f, (float) radius / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
        int width = scaled.getWidth(), height = scaled.getHeight();
        int[] pixels = new int[width * height], buffer = new int[pixels.length];
        scaled.getPixels(pixels, 0, width, 0, 0, width, height);
        // createScaledBitmap can hand back the input itself, and the caller's bitmap must not be
        // recycled here.
        if (scaled != bitmap) scaled.recycle();
        // Three horizontal plus vertical box passes approximate a Gaussian blur; each pair reads
        // from pixels into buffer and then back, so the result ends up in pixels.
        for (int pass = 0; pass < 3; pass++) {
            blurPixels(pixels, buffer, width, height, true);
            blurPixels(buffer, pixels, width, height, false);
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    // Running-sum box blur over 9 pixels, with colour channels weighted by alpha.
    public static void blurPixels(int[] source, int[] output, int width, int height, boolean horizontal) {
        // A horizontal pass walks each row and a vertical pass walks each column; the index
        // expressions below switch between the two layouts.
        int lineCount = horizontal ? height : width, lineLength = horizontal ? width : height;
        for (int line = 0; line < lineCount; line++) {
            long a = 0, r = 0, g = 0, b = 0;
            // The first window covers positions -4 to 4 clamped to the line, so edge pixels count
            // several times; on a one-pixel line all nine samples are that pixel.
            for (int step = -4; step <= 4; step++) {
                int index = Math.max(0, Math.min(lineLength - 1, step));
                int pixel = source[horizontal ? line * width + index : index * width + line];
                a += pixel >>> 24;
                // Colour is weighted by alpha so transparent pixels add no colour to the average.
                r += ((pixel >>> 16) & 255) * (long) (pixel >>> 24);
                g += ((pixel >>> 8) & 255) * (long) (pixel >>> 24);
                b += (pixel & 255) * (long) (pixel >>> 24);
            }
            for (int step = 0; step < lineLength; step++) {
                int index = horizontal ? line * width + step : step * width + line;
                // Alpha is the plain nine-sample mean and colour is divided by the alpha sum,
                // which undoes the weighting. Four opaque reds and five transparent samples give
                // a=1020, alpha 113, and red 4*255*255/1020=255. An all-transparent window writes
                // 0.
                output[index] = (int) (a / 9) << 24 | (a == 0 ? 0 : ((int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a)));
                // Sliding the window drops position step-4 and adds step+5, both clamped, so the
                // window for step+1 spans step-3 to step+5.
                int remove = source[horizontal ? line * width + Math.max(0, step - 4) : Math.max(0, step - 4) * width + line];
                int add = source[horizontal ? line * width + Math.min(lineLength - 1, step + 5) : Math.min(lineLength - 1, step + 5) * width + line];
                a += (add >>> 24) - (remove >>> 24);
                r += ((add >>> 16) & 255) * (long) (add >>> 24) - ((remove >>> 16) & 255) * (long) (remove >>> 24);
                g += ((add >>> 8) & 255) * (long) (add >>> 24) - ((remove >>> 8) & 255) * (long) (remove >>> 24);
                b += (add & 255) * (long) (add >>> 24) - (remove & 255) * (long) (remove >>> 24);
            }
        }
    }

    /**
     * Returns a new bitmap the same size as source, owned by the caller. On a JPEG target it is
     * filled white first so transparent areas do not end up black, and on any failure it is
     * recycled before the error is rethrown.
     */
    public static Bitmap renderWatermark(Bitmap source, WatermarkConfig options, String barText, String eventText, Bitmap image) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            if (!options.png) canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, 0, 0, null);
            // Drawing units are set so the shorter side is 1000; a 4000x3000 photo gets unit 3 and
            // a 1333.3x1000 drawing area.
            float unit = Math.min(source.getWidth(), source.getHeight()) / 1000f;
            canvas.scale(unit, unit);
            float width = source.getWidth() / unit, height = source.getHeight() / unit;
            // The panel is 620*size units wide, capped at the area width minus margins and never
            // below 200.
            int panelWidth = Math.max(200, Math.round(Math.min(width - 40, 620 * options.size)));
            int padding = Math.round(16 * options.size), contentWidth = panelWidth - padding * 2;
            StaticLayout title = buildTextLayout(barText, 32 * options.size, contentWidth, true);
            StaticLayout event = buildTextLayout(eventText, 23 * options.size, contentWidth, false);
            // The layouts are built even for empty text, but an empty section takes up no height.
            int titleHeight = barText.isEmpty() ? 0 : title.getHeight() + padding * 2;
            int eventHeight = eventText.isEmpty() ? 0 : event.getHeight() + padding * 2;
            float imageHeight = image == null ? 0 : 100 * options.size;
            float panelHeight = titleHeight + eventHeight + imageHeight;
            // A panel taller than the area minus margins is shrunk to fit. An empty panel divides
            // by zero, gives infinity, and keeps the scale at 1.
            float layoutScale = Math.min(1, (height - 40) / panelHeight);
            float scaledWidth = panelWidth * layoutScale, scaledHeight = panelHeight * layoutScale;
            // An even position is placed on the left and an odd one on the right; positions below
            // 2 go to the bottom and the rest to the top, each with a 20-unit margin.
            canvas.translate(options.position % 2 == 0 ? 20 : width - scaledWidth - 20,
                    options.position < 2 ? height - scaledHeight - 20 : 20);
            canvas.scale(layoutScale, layoutScale);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The opacity sets the alpha byte over a fixed dark RGB.
            paint.setColor((Math.round(options.opacity * 255) << 24) | 0x242B2F);
            canvas.drawRoundRect(0, 0, panelWidth, panelHeight, 12, 12, paint);
            if (titleHeight > 0) {
                paint.setColor(options.color);
                // The title bar is repainted over the top of the panel with the same corner
                // radius, using the configured colour.
                canvas.drawRoundRect(0, 0, panelWidth, titleHeight, 12, 12, paint);
                canvas.save();
                canvas.translate(padding, padding);
                title.draw(canvas);
                canvas.restore();
            }
            if (eventHeight > 0) {
                canvas.save();
                canvas.translate(padding, titleHeight + padding);
                event.draw(canvas);
                canvas.restore();
            }
            if (image != null) {
                // The image keeps its aspect and fits within the content width and the image strip
                // minus one padding, left-aligned and half a padding below the text.
                float scale = Math.min((panelWidth - padding * 2) / (float) image.getWidth(), (imageHeight - padding) / image.getHeight());
                float left = padding;
                float top = titleHeight + eventHeight + padding / 2f;
                canvas.drawBitmap(image, null, new RectF(left, top, left + image.getWidth() * scale, top + image.getHeight() * scale), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            }
            return bitmap;
        } catch (RuntimeException | OutOfMemoryError error) {
            bitmap.recycle();
            throw error;
        }
    }

    /**
     * Only indices 0 to 19 are accepted. A saved JSON template must name the same index. Without a
     * saved one, the result is a fresh config with the built-in title and every listed field set
     * to an empty value.
     */
    public static WatermarkConfig loadTemplate(AdPageActivity activity, int index) throws JSONException {
        if (index < 0 || index >= 20) throw new IllegalArgumentException("模板无效");
        SharedPreferences preferences = activity.getSharedPreferences("batch_watermark", 0);
        String text = preferences.getString("template_" + index, "");
        if (!text.isEmpty()) {
            WatermarkConfig config = WatermarkConfig.fromJson(new JSONObject(text));
            if (config.template != index) throw new JSONException("模板配置不匹配");
            return config;
        }
        WatermarkConfig config = new WatermarkConfig();
        config.template = index;
        config.title = WatermarkConfig.TEMPLATES[index].title;
        config.fieldValues.clear();
        for (String field : (String[]) WatermarkConfig.TEMPLATES[index].fields) config.fieldValues.put(field, "");
        return config;
    }

    public static boolean isTemplateFavorite(AdNavigationActivity activity, int index) {
        if (index < 0 || index >= 20) throw new IllegalArgumentException("模板无效");
        return activity.getSharedPreferences("batch_watermark", 0).getBoolean("favorite_" + index, false);
    }

    /**
     * Returns the largest size with the target aspect that fits inside the original; the negated
     * test also rejects NaN. For 4000x3000 and a target of 1, the result is 3000x3000, and each
     * side stays between 1 and the original.
     */
    public static int[] computeCropSize(int originalWidth, int originalHeight, float targetAspect) {
        if (!(targetAspect > 0) || Float.isInfinite(targetAspect)) throw new IllegalArgumentException("Invalid aspect");
        float originalAspect = (float) originalWidth / originalHeight;
        if (originalAspect > targetAspect) return new int[]{Math.max(1, Math.min(originalWidth, Math.round(originalHeight * targetAspect))), originalHeight};
        return new int[]{originalWidth, Math.max(1, Math.min(originalHeight, Math.round(originalWidth / targetAspect)))};
    }

    /**
     * Fit mode (contain) centres the image in a size-by-size box at x,y, while fill mode (cover)
     * uses the clamped offsets. For a 400x200 image in a box of 100, fill scales by 0.5 to 200x100
     * and contain scales by 0.25 to 100x50.
     */
    public static float[] computeImageRect(int width, int height, float x, float y, float size, boolean fill, float offsetX, float offsetY) {
        if (width <= 0 || height <= 0 || size <= 0) throw new IllegalArgumentException("Invalid image");
        float scale = fill ? Math.max(size / width, size / height) : Math.min(size / width, size / height);
        float drawWidth = width * scale, drawHeight = height * scale;
        float normalizedOffsetX = fill ? BitmapUtils.clamp(offsetX, 0, 1) : 0.5f;
        float normalizedOffsetY = fill ? BitmapUtils.clamp(offsetY, 0, 1) : 0.5f;
        float left = TextUtils2.alignOffset(size, drawWidth, normalizedOffsetX, x);
        float top = TextUtils2.alignOffset(size, drawHeight, normalizedOffsetY, y);
        return new float[]{left, top, left + drawWidth, top + drawHeight};
    }

    public static StaticLayout buildTextLayout(String text, float size, int width, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // The width is raised to at least 1 so a zero or negative content width still builds. The
        // line spacing adds 2 pixels to every line at multiplier 1.
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setIncludePad(false)
                .setLineSpacing(2, 1);
        return builder.build();
    }

    public static File getLegacyAssetFile(Context context, int kind) {
        // Kind 0 maps to the logo file and any other value to the signature file.
        return new File(context.getFilesDir(), kind == 0 ? "watermark-logo.png" : "watermark-signature.png");
    }

    /**
     * Each subfolder of the assets directory becomes one entry, marked readable only when its
     * source bounds can be read. An unreadable existing directory throws, while a missing one
     * yields an empty list.
     */
    public static synchronized ArrayList listAssets(Application application) throws IOException {
        migrateLegacyAssets(application);
        ArrayList assets = new ArrayList<>();
        File[] directories = getAssetsDir(application).listFiles();
        if (directories == null) {
            if (getAssetsDir(application).exists()) throw new IOException("素材库无法读取");
            return assets;
        }
        for (File directory : directories) {
            if (directory.isDirectory()) {
                File source = DraftFiles.childFile(DraftFiles.childDir(getAssetsDir(application), directory.getName()), "source");
                boolean readable = false;
                try {
                    BitmapUtils.readImageBounds(source);
                    readable = true;
                } catch (Exception ignored) {
                }
                assets.add(new WatermarkAsset(directory.getName(), source,
                        application.getSharedPreferences("watermark_assets", 0).getInt("kind_" + directory.getName(), 0), readable));
            }
        }
        assets.sort(new AssetComparator(7));
        return assets;
    }

    public static void migrateLegacyAssets(Context context) throws IOException {
        for (int kind = 0; kind < 2; kind++) {
            File legacy = getLegacyAssetFile(context, kind);
            // The "legacy_<kind>" key holds the id the old file was imported as; once set, that
            // file is never imported again.
            if (legacy.isFile() && context.getSharedPreferences("watermark_assets", 0).getString("legacy_" + kind, "").isEmpty()) {
                // When called from listAssets, this runs under the same class lock, which
                // importAssetFromUri acquires again reentrantly.
                String id = importAssetFromUri(context, Uri.fromFile(legacy), kind);
                if (!context.getSharedPreferences("watermark_assets", 0).edit().putString("legacy_" + kind, id).commit())
                    throw new IOException("旧素材读取失败，请重试");
            }
        }
    }

    /**
     * Returns a label for the first place that references the asset id, checking in this order:
     * the camera page, saved base templates, custom presets, then task folders; it returns "" when
     * nothing refers to it.
     */
    public static String findAssetUsage(Application application, String id) throws IOException, JSONException {
        for (int kind = 0; kind < 2; kind++) {
            String current = application.getSharedPreferences("home_watermark", 0)
                    .getString(kind == 0 ? "logo_asset" : "signature_asset", "");
            // With no current asset set, an existing legacy file still counts as in use through
            // the id it was migrated to.
            if (id.equals(current) || current.isEmpty() && getLegacyAssetFile(application, kind).isFile()
                    && id.equals(application.getSharedPreferences("watermark_assets", 0).getString("legacy_" + kind, "")))
                return "拍摄页";
        }
        for (Map.Entry<String, ?> entry : application.getSharedPreferences("batch_watermark", 0).getAll().entrySet()) {
            // Only keys named "template_" plus digits hold JSON strings; the boolean favourite
            // keys fail this match and are never cast.
            if (entry.getKey().matches("template_[0-9]+")
                    && id.equals(new JSONObject((String) entry.getValue()).optString("image")))
                return "基础模板配置";
        }
        JSONArray customTemplates = BitmapUtils.loadPresets(application).array;
        for (int i = 0; i < customTemplates.length(); i++) {
            if (id.equals(customTemplates.getJSONObject(i).getJSONObject("config").optString("image")))
                return "自定义模板";
        }
        File tasksDir = new File(application.getFilesDir(), "batch-watermark");
        File[] tasks = tasksDir.listFiles();
        if (tasks == null && tasksDir.exists()) throw new IOException("任务目录无法读取");
        if (tasks != null) {
            for (File task : tasks) {
                // Only folders with 36-character uuid-style names are read, and their task.json
                // must contain a config object.
                if (task.isDirectory() && task.getName().matches("[a-f0-9-]{36}")
                        && id.equals(DraftStore.readJson(DraftFiles.childFile(DraftFiles.childDir(tasksDir, task.getName()), "task.json"))
                        .getJSONObject("config").optString("image")))
                    return "批量水印任务或草稿";
            }
        }
        return "";
    }

    public static Bitmap applyWatermark(Context context, Bitmap bitmap, WatermarkConfig config, String exifText) throws IOException {
        // A hidden title is treated as empty, and a visible one is trimmed.
        String title = config.titleVisible ? config.title.trim() : "";
        String fieldText = config.buildText(exifText);
        if (title.isEmpty() && fieldText.isEmpty() && config.image.isEmpty())
            throw new IOException("这张照片缺少 EXIF，且没有其他可显示的水印内容");
        Bitmap image;
        if (!config.image.isEmpty()) {
            if (context == null) throw new IOException("图片水印不可用");
            // This is the same path getAssetsDir uses, so the id must name a folder created by
            // importAssetFromUri.
            image = BitmapUtils.loadOrientedBitmap(new File(context.getFilesDir(),
                    TextUtils2.concat(new StringBuilder("batch-watermark/assets/"), config.image, "/source")), true);
        } else {
            image = null;
        }
        try {
            return renderWatermark(bitmap, config, title, fieldText, image);
        } finally {
            // The asset bitmap is freed whether rendering succeeds or fails; the returned bitmap
            // is new and belongs to the caller.
            if (image != null) image.recycle();
        }
    }

    public static File getAssetsDir(Context context) {
        return new File(context.getFilesDir(), "batch-watermark/assets");
    }

    public static void setTemplateFavorite(AdNavigationActivity activity, int index, boolean favorite) {
        if (index < 0 || index >= 20) throw new IllegalArgumentException("模板无效");
        boolean previous = isTemplateFavorite(activity, index);
        // If the commit fails, the earlier value is written back before the error is raised.
        if (!activity.getSharedPreferences("batch_watermark", 0).edit().putBoolean("favorite_" + index, favorite).commit()) {
            activity.getSharedPreferences("batch_watermark", 0).edit().putBoolean("favorite_" + index, previous).commit();
            throw new IllegalStateException("收藏保存失败，请重试");
        }
    }

    /**
     * Builds a bottom sheet whose buttons follow labels in order, each passing its index to a
     * click listener that also holds the dialog and the actions array.
     */
    public static void showEditorDialog(Activity activity, String title, String message, View content,
                                        String[] labels, Runnable[] actions) {
        // Showing a dialog over an activity that is finishing or destroyed would fail, so the call
        // does nothing in that case.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View sheet = activity.getLayoutInflater().inflate(R.layout.dialog_image_editor, null);
        ((TextView) sheet.findViewById(R.id.editor_dialog_title)).setText(title);
        TextView text = sheet.findViewById(R.id.editor_dialog_message);
        text.setText(message);
        // A null or empty message hides the message view entirely.
        text.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        // The content view is attached to the sheet, so it must not already have a parent.
        if (content != null) ((FrameLayout) sheet.findViewById(R.id.editor_dialog_content)).addView(content);
        LinearLayout actionRow = sheet.findViewById(R.id.editor_dialog_actions);
        int gap = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        for (int i = 0; i < labels.length; i++) {
            AppCompatButton button = new AppCompatButton(activity);
            button.setText(labels[i]);
            button.setTextSize(16);
            button.setAllCaps(false);
            // The first button is styled as the primary action with a yellow tint and dark text;
            // the others are dark with white text.
            button.setTextColor(i == 0 ? 0xFF101416 : 0xFFFFFFFF);
            button.setBackgroundResource(R.drawable.tools_card);
            button.setBackgroundTintList(ColorStateList.valueOf(i == 0 ? 0xFFFFC541 : 0xFF30383D));
            // Buttons fill the row width and are 52dp tall, with 8dp above each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.round(52 * activity.getResources().getDisplayMetrics().density));
            params.topMargin = gap;
            actionRow.addView(button, params);
            button.setOnClickListener(new BottomSheetClickListener(dialog, actions, i));
        }
		// The sheet is wrapped in a ScrollView so content taller than the screen can scroll.
		ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(sheet);
        // For lifecycle-aware activities, an observer that holds the dialog is registered, and the
        // dismiss listener gets both the owner and that observer.
        if (activity instanceof LifecycleOwner) {
            LifecycleOwner owner = (LifecycleOwner) activity;
            DialogDismissObserver dialogObserver = new DialogDismissObserver(dialog);
            owner.getLifecycle().addObserver(dialogObserver);
            dialog.setOnDismissListener(new DialogDismissListener(3, owner, dialogObserver));
        }
        dialog.setContentView(scroll);
        dialog.setOnShowListener(new BottomSheetShowListener(scroll, dialog));
        dialog.show();

        // Window settings are applied after show; light status and navigation bar appearance is
        // turned off and the navigation bar is coloured to match the dark sheet.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(dialog.getWindow(), dialog.getWindow().getDecorView());
            controller.setAppearanceLightStatusBars(false);
            controller.setAppearanceLightNavigationBars(false);
            dialog.getWindow().setNavigationBarColor(0xFF101416);
        
		}
    }
}
