/*
 * Static helpers behind the home screen's photo tools and draft list. Decoding reads an image's
 * bounds first, then shrinks it by powers of two and applies its EXIF orientation, recycling each
 * intermediate bitmap. Edited photos are mapped through the EditState transform and one combined
 * color matrix into a crop-sized bitmap, and DraftFiles.renderEdited finishes them. Collage grids
 * are laid out in a fixed 1000-unit-wide space and scaled to fit a pixel budget. The draft and
 * preset methods validate stored JSON and update shared records or SharedPreferences, guarded by
 * locks or by comparing against the raw list the caller last saw.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrato.dgncamera.R;
import com.dorrato.dgncamera.activity.AdPageActivity;

import app.editor.draft.DraftStore;

import textutil.TextUtils2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and made only of static members, so it is used without creating instances.
 */
public abstract class BitmapUtils {

    /**
     * Default feature labels indexed by draft kind 0–5. listDrafts uses the same index for
     * DraftFiles.DRAFT_DIRS, so the two arrays must stay in the same order.
     */
    public static final String[] featureTitles = {
            "图片编辑",
            "批量水印任务",
            "压缩与尺寸任务",
            "相册拼图",
            "GIF制作",
            "首页拼拍"
    };

    /**
     * With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
     * outHeight. It leaves them non-positive when the file cannot be read. The returned options
     * are reused by callers for the real decode once they clear inJustDecodeBounds.
     */
    public static BitmapFactory.Options readImageBounds(File source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1) {
            throw new IOException("照片格式不支持或文件已损坏");
        }
        return bounds;
    }

    /**
     * Returns {width, height} as the photo will be displayed. If EXIF cannot be read, the photo
     * counts as unrotated. For example, a 4000x3000 file tagged ROTATE_90 yields {3000, 4000}.
     */
    public static int[] getOrientedSize(File source) throws IOException {
        BitmapFactory.Options bounds = readImageBounds(source);
        int orientation;
        try {
            orientation = new ExifInterface(source.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException exception) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // The EXIF values TRANSPOSE through ROTATE_270 form a contiguous range (TRANSPOSE,
        // ROTATE_90, TRANSVERSE, ROTATE_270), and every one of them swaps the axes.
        boolean rotated = orientation >= ExifInterface.ORIENTATION_TRANSPOSE && orientation <= ExifInterface.ORIENTATION_ROTATE_270;
        return rotated ? new int[]{bounds.outHeight, bounds.outWidth} : new int[]{bounds.outWidth, bounds.outHeight};
    }

    /**
     * Decodes at a power-of-two sample size and then applies the EXIF orientation. The longest
     * decoded edge ends up at most 2*maxEdge and is not resized to exactly maxEdge.
     */
    public static Bitmap decodeScaledBitmap(File source, int maxEdge) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("照片无法读取");
        }
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        // Doubles the sample while the longest edge is still above twice maxEdge. Example: a
        // 4000px edge with maxEdge 1000 checks 4000 > 2000, so the sample becomes 2; then 2000 is
        // not > 2000, so the photo decodes at 2000px.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > maxEdge * 2) {
            bounds.inSampleSize *= 2;
        }
        Bitmap source_bitmap = BitmapFactory.decodeFile(source.getPath(), bounds);
        if (source_bitmap == null) {
            throw new IOException("照片解码失败");
        }
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(source.getPath());
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException exception) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        Matrix matrix = new Matrix();
        // Orientation values not listed here, including NORMAL, leave the identity matrix.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                // postScale runs after the rotation, so transposed photos are rotated first and
                // then mirrored.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                break;
        }
        try {
            // With an identity matrix, createBitmap can hand back the same immutable instance. The
            // identity check keeps the returned bitmap from being recycled.
            Bitmap oriented = Bitmap.createBitmap(source_bitmap, 0, 0,
                    source_bitmap.getWidth(), source_bitmap.getHeight(), matrix, true);
            if (oriented != source_bitmap) {
                source_bitmap.recycle();
            }
            return oriented;
        } catch (RuntimeException | OutOfMemoryError exception) {
            source_bitmap.recycle();
            throw exception;
        }
    }

    /**
     * Maps an EXIF orientation tag to the matrix that displays the photo upright. Unknown values
     * and NORMAL give the identity matrix.
     */
    public static Matrix exifOrientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                break;
        }
        return matrix;
    }

    /**
     * Decodes the full photo upright. When downsample is true, it halves the resolution until the
     * estimate fits the memory budget and the longest edge is at most 1600px.
     */
    public static Bitmap loadOrientedBitmap(File source, boolean downsample) throws IOException {
        BitmapFactory.Options bounds = readImageBounds(source);
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Heap the process can still use: maxMemory minus the currently used part (totalMemory -
        // freeMemory). The budget is half of that, but never under 4 MiB.
        long freeIdeal = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
                + Runtime.getRuntime().freeMemory();
        long bitmapBudget = Math.max(4L * 1024 * 1024, freeIdeal / 2);
        // Downsample until the decoded bitmap fits the memory budget and the 1600px edge limit
        while (downsample) {
            // The estimate counts 16 bytes per decoded pixel, four times what ARGB_8888 stores.
            // Example: a 4000x3000 photo with a 100 MB budget gives 192 MB at sample 1. Sample 2
            // gives 48 MB, but the edge is 2000 > 1600. Sample 4 gives 1000x750, so the loop stops
            // there.
            if ((long) bounds.outWidth * bounds.outHeight * 16 / bounds.inSampleSize / bounds.inSampleSize <= bitmapBudget
                    && Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize <= 1600) {
                break;
            }
            bounds.inSampleSize *= 2;
        }
        // When downsample is false the loop above never runs, so inSampleSize stays 1 and
        // the full-size decode must fit the budget by itself. If it doesn't, the caller gets an
        // IOException whose message says the edits were kept.
        if (!downsample
                && (long) bounds.outWidth * bounds.outHeight * 16 > bitmapBudget) {
            throw new IOException("当前内存不足以按原始分辨率导出，请关闭其他应用后重试。编辑内容已保留");
        }
        Bitmap decoded = BitmapFactory.decodeFile(source.getPath(), bounds);
        if (decoded == null) {
            throw new IOException("照片解码失败");
        }
        int orientation;
        try {
            orientation = new ExifInterface(source.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException exception) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // Shares exifOrientationMatrix, so this path and getOrientedSize agree on which tags swap
        // the axes.
        Matrix matrix = exifOrientationMatrix(orientation);
        try {
            Bitmap oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(),
                    decoded.getHeight(), matrix, true);
            if (oriented != decoded) {
                decoded.recycle();
            }
            return oriented;
        } catch (RuntimeException | OutOfMemoryError exception) {
            decoded.recycle();
            throw exception;
        }
    }

    /**
     * Letterboxes the photo into an exact width x height canvas on black. The photo is scaled
     * uniformly and centred. The decoded intermediate is always recycled; the returned bitmap
     * belongs to the caller.
     */
    public static Bitmap loadFittedBitmap(File source, int width, int height) throws IOException {
        Bitmap decoded = decodeScaledBitmap(source, Math.max(width, height));
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            // Uses the smaller ratio so the whole photo fits. Example: a 2000x1000 decode into
            // 1000x1000 gives scale 0.5, so it is drawn 1000x500 from y=250 to y=750.
            float scale = Math.min((float) width / decoded.getWidth(),
                    (float) height / decoded.getHeight());
            float drawn_width = decoded.getWidth() * scale;
            float drawn_height = decoded.getHeight() * scale;
            RectF target = new RectF(
                    (width - drawn_width) / 2,
                    (height - drawn_height) / 2,
                    (width + drawn_width) / 2,
                    (height + drawn_height) / 2);
            canvas.drawBitmap(decoded, null, target, new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG));
            return bitmap;
        } finally {
            decoded.recycle();
        }
    }

    /**
     * Converts fractional crop edges into a pixel rect {left, top, right, bottom} that is never
     * empty. left and top are clamped to [0, size-1]. right and bottom are at least one pixel past
     * them and at most the full size. The crop width comes from cropRight - cropLeft. Example:
     * width 1000 with cropLeft .25 and cropRight .75 gives left 250 and right 750.
     */
    public static int[] computeCropRect(EditState params, int width, int height) {
        int left = Math.min(width - 1, Math.max(0, Math.round(params.cropLeft * width)));
        int top = Math.min(height - 1, Math.max(0, Math.round(params.cropTop * height)));
        int right = Math.max(left + 1, Math.min(width, left + Math.round((params.cropRight - params.cropLeft) * width)));
        int bottom = Math.max(top + 1, Math.min(height, top + Math.round((params.cropBottom - params.cropTop) * height)));
        return new int[]{left, top, right, bottom};
    }

    /**
     * Draws the source into a crop-sized bitmap through the EditState geometry and colour
     * settings, then passes it to DraftFiles.renderEdited. The source bitmap is never recycled
     * here; the caller keeps ownership of it.
     */
    public static Bitmap renderWatermark(Application application, Bitmap source, EditState params, boolean crop, File output, boolean overwrite) throws IOException {
        // An odd rotation value swaps the frame's width and height before cropping.
        int baseWidth = params.rotation % 2 == 0 ? source.getWidth() : source.getHeight();
        int baseHeight = params.rotation % 2 == 0 ? source.getHeight() : source.getWidth();
        int[] rect = crop ? computeCropRect(params, baseWidth, baseHeight)
                : new int[]{0, 0, baseWidth, baseHeight};
        Bitmap result = Bitmap.createBitmap(rect[2] - rect[0], rect[3] - rect[1], Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // Three source corners (top-left, top-right, bottom-left) are mapped to their transformed
        // normalized positions. Those positions are scaled to the frame and shifted by the crop
        // origin. Three point pairs fix an affine matrix, which covers rotation, scale, skew and
        // translation.
        float[] src = new float[]{0, 0, source.getWidth(), 0, 0, source.getHeight()};
        float[] dst = new float[6];
        float[][] points = new float[][]{
                params.transformPoint(0, 0), params.transformPoint(1, 0), params.transformPoint(0, 1)
        };
        for (int i = 0; i < 3; i++) {
            dst[i * 2] = points[i][0] * baseWidth - rect[0];
            dst[i * 2 + 1] = points[i][1] * baseHeight - rect[1];
        }
        matrix.setPolyToPoly(src, 0, dst, 0, 3);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ColorMatrix color = new ColorMatrix();
        // Filter 4 is grayscale. Filter 0 and any value not listed here keep the identity matrix.
        switch (params.filter) {
            case 1:
                color.set(new float[]{1.05f, 0, 0, 0, 2, 0, 1.04f, 0, 0, 2, 0, 0, 1.02f, 0, 1, 0, 0, 0, 1, 0});
                break;
            case 2:
                color.set(new float[]{1.08f, 0, 0, 0, 5, 0, 1.02f, 0, 0, 1, 0, 0, .9f, 0, -3, 0, 0, 0, 1, 0});
                break;
            case 3:
                color.set(new float[]{1.02f, 0, 0, 0, -1, 0, 1.05f, 0, 0, 3, 0, 0, 1.1f, 0, 5, 0, 0, 0, 1, 0});
                break;
            case 4:
                color.setSaturation(0);
                break;
            default:
                break;
        }
        // getArray exposes the matrix's backing array, so it is cloned before being changed.
        float[] values = color.getArray().clone();
        float mix = params.strength / 100f;
        // Blend each filter entry with the identity matrix by the filter strength
        for (int i = 0; i < values.length; i++) {
            // Entries 0, 6, 12 and 18 are the diagonal of the 4x5 colour matrix (R, G, B and A
            // gains). In the identity matrix they are 1 and all others are 0.
            float base = i == 0 || i == 6 || i == 12 || i == 18 ? 1 : 0;
            values[i] = TextUtils2.blend(values[i], base, mix, base);
        }
        color = new ColorMatrix(values);
        ColorMatrix saturation = new ColorMatrix();
        // Example: saturation -100 gives 0, which is grayscale, and +50 gives 1.5.
        saturation.setSaturation(1f + params.saturation / 100f);
        // postConcat puts each new matrix after the existing one, so the filter applies first,
        // then saturation, then contrast, brightness and warmth.
        color.postConcat(saturation);
        // Positive contrast grows twice as fast as negative contrast shrinks. Example: +50 gives
        // 2.0, and -50 gives 0.5.
        float contrast = 1f + (params.contrast >= 0 ? params.contrast / 50f : params.contrast / 100f);
        // The 128*(1-contrast) term keeps mid-gray 128 in place under any contrast: 128*c +
        // 128*(1-c) = 128. Brightness adds 1.5 per unit. Warmth adds to red and subtracts the same
        // amount from blue; for example, warmth 20 means +7 red and -7 blue.
        float offset = params.brightness * 1.5f + 128f * (1f - contrast);
        float warmth = params.warmth * 0.35f;
        ColorMatrix adjustment = new ColorMatrix(new float[]{
                contrast, 0, 0, 0, offset + warmth,
                0, contrast, 0, 0, offset,
                0, 0, contrast, 0, offset - warmth,
                0, 0, 0, 1, 0});
        color.postConcat(adjustment);
        paint.setColorFilter(new ColorMatrixColorFilter(color));
        try {
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(source, matrix, paint);
            int originalWidth = source.getWidth();
            int originalHeight = source.getHeight();
            // renderEdited can return the drawn bitmap itself or a new one. The intermediate is
            // recycled only in the second case.
            Bitmap finalBitmap = DraftFiles.renderEdited(application, result, originalWidth, originalHeight, params, crop, output, overwrite);
            if (finalBitmap != result) {
                result.recycle();
            }
            return finalBitmap;
        } catch (IOException | RuntimeException | OutOfMemoryError exception) {
            result.recycle();
            throw exception;
        }
    }

    /**
     * The title is included only when titleVisible is set. A newline goes between title and fields
     * only when both are non-blank. If both are empty, one of two fixed labels is returned: the
     * second is used when config.image is set.
     */
    public static String buildWatermarkText(WatermarkConfig config) {
        String title = config.titleVisible ? config.title.trim() : "";
        String fields = config.buildText("");
        String text = TextUtils2.concat(TextUtils2.builderOf(title),
                title.isEmpty() || fields.isEmpty() ? "" : "\n", fields);
        if (!text.isEmpty()) {
            return text;
        }
        return config.image.isEmpty() ? "未填写可显示内容" : "图片水印";
    }

    /**
     * Sizes the watermark view to fit inside the area and places it by the model's fractional
     * position. Its margins are written as absolute offsets from the content origin. The view's
     * parent must use FrameLayout.LayoutParams, or the cast below fails.
     */
    public static void layoutWatermarkView(View watermark, WatermarkSettings model, int area_width, int area_height, int content_left, int content_top, float density_factor) {
        // An empty area leaves the view unchanged.
        if (area_width <= 0 || area_height <= 0) {
            return;
        }
        // Padding is 14dp times density_factor, capped at a quarter of the area's smaller side, so
        // small areas still keep room for content.
        int padding = Math.min(Math.round(14 * watermark.getResources().getDisplayMetrics().density
                * density_factor), Math.min(area_width, area_height) / 4);
        int available_width = Math.max(1, area_width - padding * 2);
        float size = model.size * density_factor;
        // Shrink the text until the watermark fits the available height (at most four passes)
        for (int i = 0; i < 4; i++) {
            model.applyStyle(watermark, size);
            int[] ids = new int[]{R.id.home_watermark_title,
                    R.id.home_watermark_time, R.id.home_watermark_fields};
            for (int id : ids) {
                ((TextView) watermark.findViewById(id)).setMaxWidth(available_width);
            }
            // Height is UNSPECIFIED so the view reports its full natural height, which is then
            // checked against the room left inside the padding.
            watermark.measure(
                    View.MeasureSpec.makeMeasureSpec(available_width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            if (watermark.getMeasuredHeight() <= area_height - padding * 2) {
                break;
            }
            // Each overflowing pass scales the size by 0.95 times the height ratio, with the ratio
            // floored at 0.1. Example: 200px available and 250px measured gives size *= 0.76.
            // After four passes, the last measurement is used even if it still overflows.
            size *= 0.95f * Math.max(0.1f, (float) Math.max(1,
                    area_height - padding * 2) / watermark.getMeasuredHeight());
        }
        int watermark_width = watermark.getMeasuredWidth();
        int watermark_height = watermark.getMeasuredHeight();
        float x_ratio = model.posX;
        float y_ratio = model.posY;
        int extra_x = Math.max(0, area_width - watermark_width);
        int margin_x = Math.min(padding, Math.max(0, extra_x / 2));
        int extra_y = Math.max(0, area_height - watermark_height);
        int margin_y = Math.min(padding, Math.max(0, extra_y / 2));
        // The fractional position spreads the watermark over the spare space left after margins on
        // both sides. Example: area 1000, watermark 400 and padding 40 give extra 600, margin 40
        // and range 520, so posX 0.5 puts it at 300.
        int x_offset = margin_x + Math.round(clamp(x_ratio, 0, 1)
                * Math.max(0, extra_x - margin_x * 2));
        int y_offset = margin_y + Math.round(clamp(y_ratio, 0, 1)
                * Math.max(0, extra_y - margin_y * 2));
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) watermark.getLayoutParams();
        // setLayoutParams is called only when the margins or gravity really change, so an
        // unchanged watermark does not request a new layout.
        boolean changed = layout.gravity != (Gravity.LEFT | Gravity.TOP)
                || layout.leftMargin != content_left + x_offset
                || layout.topMargin != content_top + y_offset
                || layout.rightMargin != 0 || layout.bottomMargin != 0;
        layout.gravity = Gravity.LEFT | Gravity.TOP;
        layout.leftMargin = content_left + x_offset;
        layout.topMargin = content_top + y_offset;
        layout.rightMargin = 0;
        layout.bottomMargin = 0;
        if (changed) {
            watermark.setLayoutParams(layout);
        }
        // layout() is called directly so the view's frame matches the new margins and measured
        // size without waiting for the next layout pass.
        if (changed || watermark.getWidth() != watermark.getMeasuredWidth()
                || watermark.getHeight() != watermark.getMeasuredHeight()) {
            watermark.layout(layout.leftMargin, layout.topMargin,
                    layout.leftMargin + watermark.getMeasuredWidth(),
                    layout.topMargin + watermark.getMeasuredHeight());
        }
    }

    /**
     * Renders without crop or output file, and with a null Application. The checked IOException
     * becomes an IllegalStateException that keeps its message and cause.
     */
    public static Bitmap renderPreview(Bitmap source, EditState params) {
        try {
            return renderWatermark(null, source, params, false, null, true);
        } catch (IOException exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    /**
     * Width is raised to at least 1. Padding is excluded, so getHeight covers only the text lines.
     */
    public static StaticLayout buildStaticLayout(String text, TextPaint paint, int width, boolean centered) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width))
                .setAlignment(centered ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false).build();
    }

    /**
     * NaN and both infinities return lower. For example, clamp(+Infinity, 0, 1) is 0, not 1.
     */
    public static float clamp(float value, float lower, float upper) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return lower;
        }
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * Builds the whole collage in a 1000-unit-wide layout space: 968 content plus a 16-unit margin
     * on each side. The canvas is then scaled so the layout fills the output pixel width. Photos
     * are decoded one at a time, and the bitmap belongs to the caller.
     */
    public static Bitmap renderCollageGrid(CollageParams params, int width) throws IOException {
        List<CollagePhoto> items = params.images;
        String title = params.title;
        boolean show_title = params.header;
        int theme = params.background;
        int columns = params.columns;
        if (items.isEmpty()) {
            throw new IOException("请先拍摄或添加照片");
        }
        int count = items.size();
        // Allows up to 16 photos and 1 to 4 columns.
        if (count < 0 || count > 16 || columns < 1 || columns > 4) {
            throw new IllegalArgumentException("Invalid grid");
        }
        // Rows round up. Example: 7 photos in 3 columns is 3 rows.
        int rows = (count + columns - 1) / columns;
        int gap = params.gap;
        int content_width = 968;
        // Example: 3 columns with gap 16 give (968 - 32) / 3 = 312 units per square cell.
        int cell = (content_width - gap * (columns - 1)) / columns;
        int text_color = theme == 1 ? Color.WHITE : -15196896;
        TextPaint caption_paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        caption_paint.setColor(text_color);
        caption_paint.setTextSize(22);
        int max_caption_height = 0;
        StaticLayout[] captions = new StaticLayout[count];
        for (int i = 0; i < count; i++) {
            // Numbering is two-digit and zero-padded (01, 02, …). A photo caption follows it after
            // two spaces.
            String caption = params.numbering ? String.format(Locale.US, "%02d", i + 1) : "";
            if (!items.get(i).caption.isEmpty()) {
                caption = TextUtils2.builderOf(caption)
                        .append(caption.isEmpty() ? "" : "  ").append(items.get(i).caption).toString();
            }
            captions[i] = buildStaticLayout(caption, caption_paint, cell, false);
            // Only non-empty captions set the caption strip height, which is the text height plus
            // 12. When every caption is empty, cells have no strip and no captions are drawn.
            if (!caption.isEmpty()) {
                max_caption_height = Math.max(max_caption_height,
                        captions[i].getHeight() + Math.round(12));
            }
        }
        TextPaint title_paint = new TextPaint(caption_paint);
        title_paint.setTextSize(38);
        title_paint.setTypeface(Typeface.DEFAULT_BOLD);
        StaticLayout title_layout = buildStaticLayout(show_title ? title.trim() : "",
                title_paint, content_width, true);
        // The title block is 40 units taller than its text. It drops to zero when the title is
        // hidden or blank.
        int header = title_layout.getHeight() + Math.round(40);
        if (!show_title || title.trim().isEmpty()) {
            header = 0;
        }
        int cell_block_height = cell + max_caption_height;
        // 32 covers the 16-unit top margin and a matching bottom margin around the header and cell
        // rows.
        int total_height = 32 + header + rows * cell_block_height
                + Math.max(0, rows - 1) * gap;
        long free_memory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
                + Runtime.getRuntime().freeMemory();
        // Pixel budget: 2,000,000 for requested widths up to 900 and 12,000,000 above that. It is
        // also limited by free heap divided by 12, and never below 256,000.
        long ceiling = Math.min(width <= 900 ? 2_000_000L : 12_000_000L, free_memory / 12);
        ceiling = Math.max(256_000L, ceiling);
        if (width <= 0 || total_height <= 0 || ceiling <= 0) {
            throw new IllegalArgumentException("Invalid export dimensions");
        }
        // The layout is drawn at 1000 units wide; pick an output width whose pixel count fits the budget
        int scale = Math.min(width, Math.max(1, (int) Math.floor(
                Math.sqrt(ceiling * 1000.0 / total_height))));
        scale = Math.min(scale, Math.max(1, (int) Math.floor(
                1.638E7 / total_height)));
        // Rounding the height up can push the pixel count over the budget, so scale is reduced one
        // pixel at a time until it fits.
        while ((long) Math.ceil(total_height * scale / 1000.0) * scale > ceiling
                && scale > 1) {
            scale -= 1;
        }
        float export_scale = scale / 1000f;
        int output_width = scale;
        int output_height = (int) Math.ceil(total_height * scale / 1000.0);
        Bitmap bitmap = Bitmap.createBitmap(output_width, output_height, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            // All coordinates below are layout units; this scale turns them into output pixels.
            canvas.scale(export_scale, export_scale);
            // The background colour is indexed by theme (0–2). Theme 1 also selects white text
            // above.
            canvas.drawColor(new int[]{Color.WHITE, -15394532, -792363}[theme]);
            if (header > 0) {
                canvas.save();
                canvas.translate(16, 28);
                title_layout.draw(canvas);
                canvas.restore();
            }
            Paint image_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            for (int i = 0; i < items.size(); i++) {
                CollagePhoto item = items.get(i);
                int px = 16 + (i % columns) * (cell + gap);
                int py = 16 + header + (i / columns) * (cell_block_height + gap);
                // Each photo is decoded for its cell's size in output pixels, clamped to 32–1800.
                // decodeScaledBitmap may return up to twice that.
                int target_size = Math.max(32, Math.min(1800, Math.round(cell * export_scale)));
                Bitmap source = decodeScaledBitmap(item.file, target_size);
                try {
                    float[] bounds = WatermarkImageUtils.computeImageRect(
                            source.getWidth(), source.getHeight(), px, py, cell,
                            params.fill, item.x, item.y);
                    canvas.save();
                    // The image rect from computeImageRect may extend past the cell, so drawing is
                    // clipped to the square.
                    canvas.clipRect(px, py, px + cell, py + cell);
                    canvas.drawBitmap(source, null, new RectF(
                            bounds[0], bounds[1], bounds[2], bounds[3]), image_paint);
                    canvas.restore();
                } finally {
                    // Each decoded photo is recycled right after drawing, so at most one source
                    // bitmap is held at a time.
                    source.recycle();
                }
                if (max_caption_height > 0) {
                    canvas.save();
                    // Captions start 6 units below the cell, inside the strip reserved by
                    // max_caption_height.
                    canvas.translate(px, py + cell + 6);
                    captions[i].draw(canvas);
                    canvas.restore();
                }
            }
            return bitmap;
        } catch (IOException | RuntimeException | OutOfMemoryError exception) {
            bitmap.recycle();
            throw exception;
        }
    }

    /**
     * Scans the draft directory of each of the six kinds. Each draft gets a DraftItem, even when
     * it is broken. Validation errors go into the entry's note and leave complete false. Path and
     * canonicalization failures skip the child and set result.text. The list is sorted with
     * AssetComparator before it is returned.
     */
    public static TextListHolder listDrafts(ToolDraftsActivity activity) {
        TextListHolder result = new TextListHolder();
        for (int kind = 0; kind < 6; kind++) {
            String kind_id = DraftFiles.DRAFT_DIRS[kind];
            File directory = new File(activity.getFilesDir(), kind_id);
            File[] children = directory.listFiles();
            // A missing directory is skipped silently. One that exists but cannot be listed sets a
            // warning.
            if (children == null) {
                if (directory.exists()) {
                    result.text = "部分草稿目录无法读取，请刷新重试";
                }
                continue;
            }
            for (File child : children) {
                try {
                    // Skips the batch-watermark assets folder only when it resolves canonically to
                    // this directory's own assets child.
                    if (kind_id.equals("batch-watermark") && child.getName().equals("assets")
                            && child.isDirectory() && child.getCanonicalFile()
                            .equals(new File(directory.getCanonicalFile(), "assets"))) {
                        continue;
                    }
                    File draft = DraftFiles.draftDir(directory, child.getName());
                    if (!draft.isDirectory()) {
                        continue;
                    }
                    // Kind 5 stores state.json, kinds 1 and 2 store task.json, and the others
                    // store work.json.
                    String document = kind == 5 ? "state.json"
                            : (kind == 1 || kind == 2 ? "task.json" : "work.json");
                    File state_file = new File(draft, document);
                    String feature = featureTitles[kind];
                    int pages = -1;
                    String note = "";
                    File preview = null;
                    boolean complete = false;
                    boolean storage_known = false;
                    // Everything in this try only validates the draft. Any exception marks it
                    // incomplete; an IOException's message is shown as the note, and any other
                    // exception gets a generic note.
                    try {
                        JSONObject state = DraftStore.readJson(state_file);
                        // Home collage drafts may omit the version field
                        if (kind != 5 || state.has("version")) {
                            // optInt returns 0 for a missing key, so a missing version fails for
                            // kinds 0–4.
                            if (state.optInt("version") != 1) {
                                throw new IOException("草稿版本不兼容");
                            }
                        }
                        if (kind == 0) {
                            // Image-editor drafts need the current history step's background file,
                            // when one is named, and a source image whose bounds can be decoded.
                            EditHistory history = EditHistory.fromJson(state.getJSONObject("history"));
                            String background_name = history.current().backgroundFile;
                            if (!background_name.isEmpty() && !DraftFiles.childFile(
                                    draft, background_name).isFile()) {
                                throw new IOException("草稿背景图片已失效，无法完整恢复");
                            }
                            pages = 1;
                            File source = new File(draft, "source");
                            preview = source;
                            if (!source.isFile()) {
                                throw new IOException("编辑源图已失效，无法恢复原编辑任务");
                            }
                            readImageBounds(source);
                        } else if (kind == 3 || kind == 4) {
                            JSONObject payload = state.getJSONObject("state");
                            if (kind == 3) {
                                CollageConfig.fromJson(payload);
                            } else {
                                GifConfig.fromJson(payload);
                            }
                            // Collage and GIF drafts stay complete even if some item sources are
                            // missing; that only sets a note. Preview is the first item's source,
                            // whether or not it exists.
                            pages = payload.getJSONArray("items").length();
                            if (kind == 3 && !payload.optString("title").trim().isEmpty()) {
                                feature = payload.optString("title");
                            }
                            JSONArray collage_items = payload.getJSONArray("items");
                            for (int i = 0; i < collage_items.length(); i++) {
                                File image = DraftFiles.childFile(draft, collage_items
                                        .getJSONObject(i).getString("id"));
                                if (preview == null) {
                                    preview = new File(image, "source");
                                }
                                if (!new File(image, "source").isFile()) {
                                    note = "部分私有源图缺失，恢复后需重新选择或重试";
                                }
                            }
                        } else if (kind == 5) {
                            pages = state.getJSONArray("photos").length();
                            feature = state.optString("draft_name", feature);
                            JSONArray photos = state.getJSONArray("photos");
                            // Home collage drafts allow at most 16 photos. Each file name must be
                            // 36 lowercase-hex-or-dash characters plus .jpg, so it cannot point
                            // outside the draft.
                            if (photos.length() > 16) {
                                throw new IOException("拼拍草稿参数无效");
                            }
                            for (int i = 0; i < photos.length(); i++) {
                                String photo_file = photos.getJSONObject(i).getString("file");
                                if (!photo_file.matches("[a-f0-9-]{36}\\.jpg")) {
                                    throw new IOException("拼拍源图引用无效");
                                }
                                File photo = DraftFiles.childFile(draft, photo_file);
                                if (i == 0) {
                                    preview = photo;
                                }
                                if (!photo.isFile()) {
                                    throw new IOException("拼拍源照片已失效，无法完整恢复");
                                }
                            }
                        } else {
                            // Batch tasks re-read task.json from the BatchTask task directory.
                            // They need 1–200 items, unique valid ids and status 0–3. Status 1 is
                            // treated as 0 in the parsed records, which serve only this
                            // validation.
                            String task_id = child.getName();
                            if (kind == 1) {
                                ArrayList<BatchTaskItem> records = new ArrayList<>();
                                File task_directory = BatchTask.watermarkTaskDir(
                                        activity, task_id);
                                JSONObject task_state = DraftStore.readJson(new File(
                                        task_directory, "task.json"));
                                WatermarkConfig.fromJson(task_state.getJSONObject("config"));
                                task_state.getLong("created");
                                task_state.optLong("finished");
                                JSONArray task_items = task_state.getJSONArray("items");
                                if (task_items.length() < 1 || task_items.length() > 200) {
                                    throw new IOException("批量任务数量无效");
                                }
                                Set<String> seen = new HashSet<>();
                                for (int i = 0; i < task_items.length(); i++) {
                                    JSONObject item = task_items.getJSONObject(i);
                                    BatchTaskItem record = new BatchTaskItem(item.getString("uri"),
                                            item.getString("name"));
                                    record.id = item.getString("id");
                                    BatchTask.requireWatermarkTaskId(record.id);
                                    if (!seen.add(record.id)) {
                                        throw new IOException("任务记录重复");
                                    }
                                    record.exif = item.optString("exif");
                                    record.error = item.optString("error");
                                    record.note = item.optString("note");
                                    record.status = item.getInt("status");
                                    if (record.status < 0 || record.status > 3) {
                                        throw new IOException("任务状态无效");
                                    }
                                    if (record.status == 1) {
                                        record.status = 0;
                                    }
                                    record.output = item.optJSONObject("output");
                                    records.add(record);
                                }
                            } else {
                                ArrayList<WorkRecord> records = new ArrayList<>();
                                File task_directory = BatchTask.compressionTaskDir(
                                        activity, task_id);
                                JSONObject task_state = DraftStore.readJson(new File(
                                        task_directory, "task.json"));
                                CompressionSettings.fromJson(task_state.getJSONObject("config"));
                                task_state.getLong("created");
                                task_state.optLong("finished");
                                JSONArray task_items = task_state.getJSONArray("items");
                                if (task_items.length() < 1 || task_items.length() > 200) {
                                    throw new IOException("批量任务数量无效");
                                }
                                Set<String> seen = new HashSet<>();
                                for (int i = 0; i < task_items.length(); i++) {
                                    JSONObject item = task_items.getJSONObject(i);
                                    WorkRecord record = new WorkRecord(item.getString("uri"),
                                            item.getString("name"));
                                    record.draftId = item.getString("id");
                                    BatchTask.requireCompressTaskId(record.draftId);
                                    if (!seen.add(record.draftId)) {
                                        throw new IOException("任务记录重复");
                                    }
                                    record.updatedAt = item.optLong("originalBytes");
                                    record.columnCount = item.optInt("originalWidth");
                                    record.sortOrder = item.optInt("originalHeight");
                                    record.title = item.optString("error");
                                    record.note = item.optString("note");
                                    record.photoTarget = item.getInt("status");
                                    if (record.photoTarget < 0 || record.photoTarget > 3) {
                                        throw new IOException("任务状态无效");
                                    }
                                    if (record.photoTarget == 1) {
                                        record.photoTarget = 0;
                                    }
                                    record.state = item.optJSONObject("output");
                                    records.add(record);
                                }
                            }
                            // Page count and preview come from the draft's own items list, using
                            // the first item id's source.
                            JSONArray assets = state.getJSONArray("items");
                            pages = assets.length();
                            if (pages > 0) {
                                preview = new File(DraftFiles.childFile(draft,
                                        assets.getJSONObject(0).getString("id")), "source");
                            }
                        }
                        // Set only after every check for this kind has passed.
                        complete = true;
                    } catch (Exception exception) {
                        note = exception instanceof IOException ? exception.getMessage()
                                : "草稿参数损坏或不兼容，无法恢复";
                    }
                    // A disk-usage failure replaces any earlier note and clears complete.
                    long bytes = 0;
                    try {
                        bytes = DraftFiles.diskUsage(draft);
                        storage_known = true;
                    } catch (IOException exception) {
                        note = "占用无法统计，文件可能无法访问";
                        complete = false;
                    }
                    // state_file.lastModified is 0 when the file does not exist.
                    DraftItem entry = new DraftItem(kind_id, child.getName(), feature,
                            pages, bytes, state_file.lastModified(),
                            isCurrentHomeCollage(activity, kind_id, child.getName()), complete);
                    // The preview is kept only if it exists as a regular file, because some
                    // branches pick it before checking.
                    entry.preview = preview != null && preview.isFile() ? preview : null;
                    entry.note = note;
                    entry.measured = storage_known;
                    result.items.add(entry);
                } catch (IOException exception) {
                    result.text = "部分草稿路径无效或无法访问，已跳过";
                }
            }
        }
        result.items.sort(new AssetComparator(6));
        return result;
    }

    /**
     * Only collage-drafts entries can match. The id is compared with the current id saved in the
     * home_collage preferences, which defaults to an empty string.
     */
    public static boolean isCurrentHomeCollage(ToolDraftsActivity activity, String kind, String id) {
        return kind.equals("collage-drafts")
                && id.equals(activity.getSharedPreferences("home_collage", Context.MODE_PRIVATE)
                .getString("current", ""));
    }

    /**
     * Runs the type's pending-work recovery, prunes the shared records, and then removes the draft
     * directory. Unknown types and the current home collage are refused. A draft directory that no
     * longer exists is treated as already deleted.
     */
    public static void deleteDraft(ToolDraftsActivity activity, DraftItem draft) throws IOException, JSONException {
        if (!Arrays.asList(DraftFiles.DRAFT_DIRS).contains(draft.type)) {
            throw new IOException("草稿类型无效");
        }
        if (isCurrentHomeCollage(activity, draft.type, draft.id)) {
            throw new IOException("当前首页拼拍请在拍摄页管理，避免删除正在使用的照片");
        }
        File parent = new File(activity.getFilesDir(), draft.type);
        File directory = DraftFiles.draftDir(parent, draft.id);
        if (!directory.exists()) {
            return;
        }
        if (draft.type.equals("gif-maker")) {
            new WorkDraft(activity, draft.id, 1).resumeExport();
        } else if (draft.type.equals("collage-drafts")) {
            // nothing to recover for collage drafts
        } else if (draft.type.equals("image-editor")) {
            new DraftStore(activity, draft.id).recoverPending();
        } else {
            // Batch kinds hold one DraftStore per subdirectory, so each is recovered before the
            // parent is removed.
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        new DraftStore(activity, DraftFiles.childFile(
                                directory, child.getName())).recoverPending();
                    }
                }
            }
        }
        // Locks DraftFiles.class around the load, prune and save cycle, which confirmDeletion
        // shares, so concurrent updates to the records are not lost.
        synchronized (DraftFiles.class) {
            LinkedHashMap<String, JSONObject> records = DraftFiles.loadRecords(activity);
            DraftFiles.pruneRecords(activity, records);
            DraftFiles.saveRecords(activity, records);
        }
        // The preference is read again here, so a draft that became the current home collage
        // during recovery is kept.
        if (isCurrentHomeCollage(activity, draft.type, draft.id)) {
            throw new IOException("该草稿已成为当前首页拼拍，已保留");
        }
        DraftFiles.removeDir(parent, draft.id);
    }

    /**
     * Records a work as deleted only after MediaStore confirms it is gone. A null cursor means it
     * cannot be confirmed, and a returned row means it still exists. The record is keyed by the
     * URI string and overwrites any earlier entry for it.
     */
    public static void confirmDeletion(WorkDetailActivity activity, Uri target) throws IOException, JSONException {
        try (Cursor visible = activity.getContentResolver().query(target,
                new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            if (visible == null) {
                throw new IOException("无法确认删除结果，请刷新重试");
            }
            if (visible.moveToFirst()) {
                throw new IOException("作品尚未删除，请重试");
            }
        }
        synchronized (DraftFiles.class) {
            LinkedHashMap<String, JSONObject> records = DraftFiles.loadRecords(activity);
            records.put(target.toString(), new JSONObject().put("uri", target.toString()).put("deleted", true));
            DraftFiles.saveRecords(activity, records);
        }
    }

    /**
     * The static synchronized methods lock BitmapUtils.class, which serializes preset reads and
     * writes. The stored list defaults to an empty JSON array.
     */
    public static synchronized JsonArrayWrapper loadPresets(android.content.Context context) throws JSONException {
        String raw = context.getSharedPreferences("batch_watermark",
                android.content.Context.MODE_PRIVATE).getString("presets", "[]");
        return new JsonArrayWrapper(raw);
    }

    /**
     * An index out of range, or an entry without a config object, throws JSONException.
     */
    public static WatermarkConfig loadPresetConfig(JsonArrayWrapper manager, int index) throws JSONException {
        JSONObject preset = manager.array.getJSONObject(index);
        return WatermarkConfig.fromJson(preset.getJSONObject("config"));
    }

    /**
     * raw must equal the list the caller last loaded, so edits made against a stale list are
     * rejected. replaceIndex -1 appends a new preset; otherwise it replaces that entry. Names are
     * trimmed, 1–30 characters long, and unique ignoring case, excluding the entry being replaced.
     * Up to 20 presets are allowed.
     */
    public static synchronized void savePreset(AdPageActivity templates, String raw, int replaceIndex, String name, WatermarkConfig config) throws JSONException {
        String safe_name = name.trim();
        if (safe_name.isEmpty()) {
            throw new IllegalArgumentException("模板名称不能为空");
        }
        if (safe_name.length() > 30) {
            throw new IllegalArgumentException("模板名称最多30字");
        }
        // Round-tripping through JSON stores an independent copy, and validate runs on exactly
        // what will be saved.
        WatermarkConfig stored = WatermarkConfig.fromJson(config.toJson());
        stored.validate();
        JsonArrayWrapper manager = loadPresets(templates);
        if (!manager.json.equals(raw)) {
            throw new IllegalStateException("模板列表已变化，请返回刷新后重试；当前输入已保留");
        }
        if (replaceIndex < -1 || replaceIndex >= manager.array.length()) {
            throw new IllegalStateException("模板已不存在，请刷新后重试");
        }
        for (int i = 0; i < manager.array.length(); i++) {
            if (i != replaceIndex && manager.array.optJSONObject(i) != null
                    && safe_name.equalsIgnoreCase(
                    manager.array.optJSONObject(i).optString("name").trim())) {
                throw new IllegalArgumentException("已有同名模板，请换一个名称");
            }
        }
        if (replaceIndex < 0 && manager.array.length() >= 20) {
            throw new IllegalStateException("最多保存20个自定义模板，请先删除旧模板");
        }
        // Replacing starts from a copy of the existing entry, so keys other than name, config and
        // updated are kept.
        JSONObject entry = replaceIndex < 0 ? new JSONObject() : new JSONObject(manager.array.getJSONObject(replaceIndex).toString());
        entry.put("name", safe_name).put("config", stored.toJson()).put("updated", System.currentTimeMillis());
        if (replaceIndex < 0) {
            manager.array.put(entry);
        } else {
            manager.array.put(replaceIndex, entry);
        }
        savePresetsArray(templates, manager.json, manager.array);
    }

    public static synchronized void deletePreset(WatermarkPresetsActivity presets, int position, String raw) throws JSONException {
        JsonArrayWrapper manager = loadPresets(presets);
        if (!manager.json.equals(raw)) {
            throw new IllegalStateException("模板列表已变化，请刷新后重试");
        }
        if (position < 0 || position >= manager.array.length()) {
            throw new IllegalStateException("模板已不存在，请刷新后重试");
        }
        manager.array.remove(position);
        savePresetsArray(presets, manager.json, manager.array);
    }

    /**
     * commit writes synchronously and returns whether it succeeded. original is the raw string
     * read before the list was changed.
     */
    public static void savePresetsArray(AdPageActivity poster, String original, JSONArray presets) {
        if (!poster.getSharedPreferences("batch_watermark",
                Context.MODE_PRIVATE).edit()
                .putString("presets", presets.toString()).commit()) {
            // Restore the previous list before reporting the failure
            poster.getSharedPreferences("batch_watermark",
                            Context.MODE_PRIVATE)
                    .edit().putString("presets", original).commit();
            throw new IllegalStateException("保存失败，请重试");
        }
    }
}
