/*
 * Keeps the state of a two-shot capture: rear.jpg and front.jpg in a dual-camera folder, with
 * their capture times and stacked/swapped layout flags stored in home_dual preferences. combine
 * hands the work to a CombinedImageSaver on a single-thread executor; while busy is set, reset,
 * setLayout and further combines do nothing, and finishCombine clears it. Each state change bumps
 * revision so observers can refresh. drawPhoto renders one photo, center-cropped, into a
 * fractional region of a canvas.
 */
package com.dorrato.dgncamera.home;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class HomeDualModel extends AndroidViewModel {
    /**
     * Only changes to this value matter; it starts at 0 so notifyChanged can unbox it.
     */
    public final MutableLiveData<Integer> revision=new MutableLiveData<>(0);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final File dualDir; public long rearTime, frontTime; public String status="先拍摄后置画面"; public boolean stacked, swapped, busy;

    public HomeDualModel(Application app) {
        super(app);
        dualDir = new File(app.getFilesDir(), "dual-camera");
        SharedPreferences p = app.getSharedPreferences("home_dual", Context.MODE_PRIVATE);
        rearTime = p.getLong("rear_time", 0); frontTime = p.getLong("front_time", 0);
        stacked = p.getBoolean("stacked", false); swapped = p.getBoolean("swapped", false);
    }

    /**
     * Needs both photos and no running job; the layout flags are copied and passed to the saver.
     */
    public final void combine(float ratio, Watermark listener, DualResultRunnable task) {
        if (busy || !bothPhotosExist()) return;
        busy = true; status = "正在合成…"; notifyChanged();
        boolean stack = stacked, swap = swapped;
        executor.execute(new CombinedImageSaver(this, ratio, swap, stack, listener, task));
    }

    /**
     * Goes through notifyChanged, which uses setValue, so it must be called on the main thread.
     */
    public final void finishCombine(String message) {
        busy = false; status = message; notifyChanged();
    }

    public final File photoFile(boolean front) { return new File(dualDir, front ? "front.jpg" : "rear.jpg"); }
    public final boolean photoExists(boolean front) { return photoFile(front).isFile(); }
    public final boolean bothPhotosExist() { return photoExists(false) && photoExists(true); }
    public final File combinedFile() { return new File(dualDir, "combined.jpg"); }
    /**
     * Missing keys read as -1, so a layout change that removes the saved_* markers makes this
     * false.
     */
    public final boolean isSaved() {
        SharedPreferences p=getApplication().getSharedPreferences("home_dual", Context.MODE_PRIVATE);
        return bothPhotosExist() && rearTime==p.getLong("saved_rear",-1)
                && frontTime==p.getLong("saved_front",-1);
    }
    /**
     * Writes synchronously with commit(); the result is not checked.
     */
    public final void saveState() {
        getApplication().getSharedPreferences("home_dual", Context.MODE_PRIVATE)
                .edit().putLong("rear_time", rearTime).putLong("front_time", frontTime)
                .putBoolean("stacked", stacked).putBoolean("swapped", swapped).commit();
    }

    // 重置双画面状态与磁盘照片。
    public final void reset() {
        if (busy) return;
        photoFile(false).delete(); rearTime = 0;
        photoFile(true).delete(); frontTime = 0;
        if (combinedFile().exists()) combinedFile().delete();
        saveState(); status = "先拍摄后置画面"; notifyChanged();
    }

    /**
     * The old composite and the saved markers no longer match the new layout, so both are cleared.
     */
    public final void setLayout(boolean nextStacked, boolean nextSwapped) {
        if (busy) return; stacked = nextStacked; swapped = nextSwapped;
        if (combinedFile().exists()) combinedFile().delete();
        getApplication().getSharedPreferences("home_dual", Context.MODE_PRIVATE).edit()
                .remove("saved_rear").remove("saved_front").apply(); saveState(); notifyChanged();
    }

    public final void notifyChanged() { revision.setValue(revision.getValue() + 1); }

    /**
     * r holds left, top, right and bottom as fractions of width and height. For example, a
     * 2000x1000 bitmap placed into a 500x500 region gets a scale of max(0.25, 0.5) = 0.5, is drawn
     * at 1000x500, and has 250 px clipped from each side. The bitmap is recycled even if drawing
     * throws.
     */
    public static void drawPhoto(Canvas canvas, File file, float[] r,
                                  int width, int height) throws IOException {
        Bitmap bitmap = BitmapUtils.decodeScaledBitmap(file, 2200);
        try {
            RectF rect = new RectF(r[0] * width, r[1] * height, r[2] * width, r[3] * height);
            // 铺满合成位置并从中心裁切。
            float scale = Math.max(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
            float drawnWidth = bitmap.getWidth() * scale, drawnHeight = bitmap.getHeight() * scale;
            canvas.save(); canvas.clipRect(rect);
            canvas.drawBitmap(bitmap, null, new RectF(rect.centerX() - drawnWidth / 2f,
                    rect.centerY() - drawnHeight / 2f, rect.centerX() + drawnWidth / 2f,
                    rect.centerY() + drawnHeight / 2f), new Paint(Paint.FILTER_BITMAP_FLAG));
            canvas.restore();
        } finally {
            bitmap.recycle();
        }
    }

    @Override public final void onCleared() { executor.shutdown(); }

}
