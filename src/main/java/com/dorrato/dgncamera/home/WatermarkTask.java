/*
 * One Runnable type carries five unrelated jobs, picked by kind, with target, token, payload and
 * extra cast as each kind needs. Kind 0 renders a watermark preview for BatchWatermarkModel and
 * posts kind 1 to model.handler with the bitmap and a status message, and kind 1 installs that
 * preview. Kind 2 loads a Logo or signature image into HomeWatermarkImages.bitmaps. Kind 3 and
 * higher kinds hand their fields to static methods on the target's class. Kinds 0 and 1 both check
 * cleared and previewGeneration, so a result for an older request is dropped.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.LinearLayout;

import androidx.lifecycle.MutableLiveData;

import com.dorrato.dgncamera.activity.WelcomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class WatermarkTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int token;
    public final Object payload;
    public final Object extra;

    /**
     * Always builds a kind 0 preview request; token is the previewGeneration value it is checked
     * against.
     */
    public WatermarkTask(BatchWatermarkModel model, int token, String uri, WatermarkConfig config) {
        this.kind = 0;
        this.target = model;
        this.token = token;
        this.payload = uri;
        this.extra = config;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                BatchWatermarkModel model = (BatchWatermarkModel) target;
                int token = this.token;
                String uriValue = (String) payload;
                WatermarkConfig config = (WatermarkConfig) extra;
                // A stale or cleared request returns without posting anything.
                if (model.cleared || token != model.previewGeneration.get()) return;
                Bitmap preview = null;
                Bitmap temporary = null;
                String error;
                try {
                    // The cached copy is reused only when it came from the same uri. previewUri is
                    // blanked before copying and set only after the copy completes, so an
                    // interrupted copy never matches and is redone next time.
                    if (model.previewSource == null || !uriValue.equals(model.previewUri)) {
                        if (model.previewSource != null) model.previewSource.delete();
                        model.previewSource = File.createTempFile("batch-preview-", ".source", model.getApplication().getCacheDir());
                        model.previewUri = "";
                        try (InputStream input = model.getApplication().getContentResolver().openInputStream(Uri.parse(uriValue));
                             FileOutputStream output = new FileOutputStream(model.previewSource)) {
                            if (input == null) throw new IOException("照片无法读取");
                            byte[] buffer = new byte[65_536];
                            int count;
                            while ((count = input.read(buffer)) != -1) {
                                // Each chunk needs its size plus 1 MiB free; a full 65,536-byte
                                // chunk requires at least 1,114,112 usable bytes.
                                if (model.previewSource.getUsableSpace() < count + 1_048_576) {
                                    throw new IOException("存储空间不足");
                                }
                                output.write(buffer, 0, count);
                            }
                        }
                        model.previewUri = uriValue;
                    }
                    String date = "";
                    try {
                        date = new android.media.ExifInterface(model.previewSource.getPath())
                                .getAttribute(android.media.ExifInterface.TAG_DATETIME_ORIGINAL);
                    } catch (IOException | RuntimeException ignored) {}
                    temporary = BitmapUtils.loadOrientedBitmap(model.previewSource, true);
                    preview = WatermarkImageUtils.applyWatermark(model.getApplication(), temporary, config, date);
                    // Time modes: 0 EXIF, 1 manual, 2 hidden.
                    error = config.timeMode == 0 && config.resolveTime(date).isEmpty()
                            ? "此照片缺少有效 EXIF，导出时隐藏拍摄时间"
                            : config.timeMode == 1
                                ? (config.resolveTime("").isEmpty() ? "请输入有效手填时间" : "使用手填拍摄时间：" + config.resolveTime(""))
                                : config.timeMode == 2 ? "拍摄时间已隐藏" : ("EXIF 拍摄时间：" + config.resolveTime(date));
                    temporary.recycle();
                } catch (Exception | OutOfMemoryError exception) {
                    error = BatchTask.watermarkErrorMessage(exception);
                    if (temporary != null) temporary.recycle();
                } catch (Error fatal) {
                    if (temporary != null) temporary.recycle();
                    throw fatal;
                }
                model.handler.post(new WatermarkTask(model, token, preview, error, 1));
                break;
            }
            case 1: {
                BatchWatermarkModel model = (BatchWatermarkModel) target;
                int token = this.token;
                Bitmap preview = (Bitmap) this.extra;
                String error = (String) payload;
                if (model.cleared || token != model.previewGeneration.get()) {
                    // A result that arrives after clearing, or after a newer request, is recycled
                    // rather than shown.
                    if (preview != null) preview.recycle();
                } else {
                    Bitmap old = model.previewBitmap;
                    model.previewBitmap = preview;
                    model.previewResult.setValue(new LoadedBitmap(preview, error));
                    // The old bitmap is recycled only after previewResult holds its replacement.
                    if (old != null) old.recycle();
                }
                break;
            }
            case 2: {
                HomeWatermarkImages model = (HomeWatermarkImages) target;
                String assetId = (String) payload;
                int kind = token;
                MutableLiveData<String> status = model.messages;
                try {
                    // An empty assetId selects the legacy file for this kind (token); otherwise
                    // the source file inside the asset's own folder is used.
                    File source = assetId.isEmpty()
                            ? WatermarkImageUtils.getLegacyAssetFile(model.getApplication(), kind)
                            : DraftFiles.childFile(DraftFiles.childDir(WatermarkImageUtils.getAssetsDir(model.getApplication()), assetId), "source");
                    if (source.isFile()) {
                        model.bitmaps.put((String) extra, BitmapUtils.loadOrientedBitmap(source, true));
                    } else if (!assetId.isEmpty()) {
                        throw new IOException("素材已失效");
                    }
                    // postValue lets the status be set from any thread; an empty string marks
                    // success.
                    status.postValue("");
                } catch (Exception | OutOfMemoryError exception) {
                    status.postValue("Logo或签名已失效，请重新选择素材");
                }
                break;
            }
            case 3: {
                com.sigmob.sdk.nativead.y_2 model = (com.sigmob.sdk.nativead.y_2) target;
                int downloadToken = token;
                com.sigmob.sdk.nativead.y_2.b(model, (List) extra, downloadToken, (String) payload);
                break;
            }
            default:
                WelcomeActivity.selectPage((WelcomeActivity) target, (LinearLayout) payload, token, (LinearLayout) extra);
                break;
        }
    }

    /**
     * Used for the kind 1 reply: extra carries the preview bitmap and payload carries the status
     * message.
     */
    public WatermarkTask(Object target, int token, Object extra, String payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
        this.extra = extra;
        this.payload = payload;
    }

    /**
     * Sets the same fields in a different argument order, with payload taken as any Object.
     */
    public WatermarkTask(Object target, Object payload, int token, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.token = token;
        this.extra = extra;
    }
}
