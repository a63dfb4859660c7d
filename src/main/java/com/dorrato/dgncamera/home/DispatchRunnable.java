/*
 * Packs one deferred piece of work into a Runnable: the integer action chooses a branch in run(),
 * and target, value and extra are cast to whatever that branch needs. Branches finish background
 * jobs by clearing a model's busy flag and posting a status, update widgets such as the collage
 * export quality label, submit a camera capture, and save the image editor's background, which
 * re-posts itself to the main handler as action 11. A wrong pairing of action and argument types
 * fails with a ClassCastException only when run() is reached.
 */
package com.dorrato.dgncamera.home;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorrato.dgncamera.R;

import textutil.TextUtils2;

import java.util.ArrayList;

public final class DispatchRunnable implements Runnable {
    /**
     * Branch selector for run(): 0 to 13 have their own cases, and any other value falls to the
     * grid thumbnail error case.
     */
    public final int action;
    /**
     * What target, value and extra hold depends on action, and each is cast inside the matching
     * case, so the constructor accepts anything.
     */
    public final Object target;
    public final Object value;
    public final Object extra;

    public DispatchRunnable(int action, Object target, Object value, Object extra) {
        this.action = action;
        this.target = target;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.action) {
            // The tool page's perform() result on the UI thread: busy is cleared, then success runs
            // or the error is shown.
            case 0: {
                ToolPageActivity toolPage = (ToolPageActivity) this.target;
                String message = (String) this.value;
                toolPage.busy = false;
                // An empty message is the success signal. Any other message is shown with a fixed
                // suffix appended, and the Runnable in extra is not run.
                if (message.isEmpty()) {
                    ((Runnable) this.extra).run();
                    return;
                }
                toolPage.status(message.concat("\uff1b\u5df2\u6709\u6570\u636e\u4fdd\u7559\uff0c\u53ef\u91cd\u8bd5"));
                return;
            }
            // The photo caption dialog's "done": the text goes to the photo with that uuid, if it
            // is still there.
            case 1: {
                String uuid = (String) this.value;
                EditText input = (EditText) this.extra;
                ((AlbumCollageActivity) this.target).change(config -> {
                    // The loop does not stop at the first match, so every item carrying that uuid
                    // gets the text, which is read from the EditText inside the lambda.
                    for (CollageItem item : config.items) {
                        if (item.uuid.equals(uuid)) item.text = input.getText().toString();
                    }
                });
                return;
            }
            case 2: {
                AlbumCollageModel albumCollageModel = (AlbumCollageModel) this.target;
                String status = (String) this.value;
                JsonIoAction collageJob = (JsonIoAction) this.extra;
                // If the collage job throws an Exception or OutOfMemoryError, the posted status
                // becomes the compression error text instead of the status in value. busy is
                // cleared on both paths before posting.
                try {
                    collageJob.run();
                } catch (Exception | OutOfMemoryError e) {
                    status = BatchTask.compressionErrorMessage(e);
                    albumCollageModel.busy = false;
                    albumCollageModel.postStatus(status);
                    return;
                }
                albumCollageModel.busy = false;
                albumCollageModel.postStatus(status);
                return;
            }
            case 3: {
                BatchWatermarkModel batchWatermarkModel = (BatchWatermarkModel) this.target;
                WatermarkConfig watermarkConfig = (WatermarkConfig) this.value;
                ArrayList arrayList = (ArrayList) this.extra;
                String compressErrorMessage = "";
                try {
                    // task is nulled first so that a failure in createWatermarkTask does not leave
                    // the task from an earlier run in place.
                    batchWatermarkModel.task = null;
                    batchWatermarkModel.task = BatchTask.createWatermarkTask(batchWatermarkModel.getApplication(), watermarkConfig, arrayList);
                    // An empty status is posted before processing starts, and finally posts either
                    // the error text or an empty string, so a success ends with an empty status.
                    batchWatermarkModel.postStatus("");
                    batchWatermarkModel.task.process(false, new BatchWatermarkSupplier(batchWatermarkModel, 1), new BatchWatermarkWorker(batchWatermarkModel, 2));
                } catch (Exception | OutOfMemoryError e) {
                    compressErrorMessage = BatchTask.watermarkErrorMessage(e);
                } finally {
                    batchWatermarkModel.busy = false;
                    batchWatermarkModel.postStatus(compressErrorMessage);
                }
                return;
            }
            case 4:
                ((GifMakerActivity) this.target).applyTiming((String) this.value, (SeekBar) this.extra);
                return;
            case 5: {
                GifMakerModel gifMakerModel = (GifMakerModel) this.target;
                String status = (String) this.value;
                ThrowingTask throwingTask = (ThrowingTask) this.extra;
                // Same pattern as action 2, for the GIF maker: a failing ThrowingTask replaces the
                // status with the compression error text, and busy is cleared either way.
                try {
                    throwingTask.run();
                } catch (Exception | OutOfMemoryError e) {
                    status = BatchTask.compressionErrorMessage(e);
                    gifMakerModel.busy = false;
                    gifMakerModel.postStatus(status);
                    return;
                }
                gifMakerModel.busy = false;
                gifMakerModel.postStatus(status);
                return;
            }
            case 6: {
                HomeCameraController homeCameraController = (HomeCameraController) this.target;
                CaptureRequest.Builder builder = (CaptureRequest.Builder) this.value;
                CaptureStateCallback captureStateCallback = (CaptureStateCallback) this.extra;
                try {
                    // The request is built from the builder at run time and captured on the
                    // controller's handler. A CameraAccessException or any RuntimeException from
                    // build or capture goes to failCapture with a fixed message instead of
                    // propagating.
                    homeCameraController.captureSession.capture(builder.build(), captureStateCallback, homeCameraController.handler);
                } catch (CameraAccessException | RuntimeException e) {
                    homeCameraController.failCapture("\u62cd\u6444\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
                return;
            }
            case 7: {
                RadioGroup radioGroup = (RadioGroup) this.target;
                SeekBar seekBar = (SeekBar) this.value;
                View view = (View) this.extra;
                // Only collage_export_format_1 counts as PNG. Any other checked id, including -1
                // when none is checked, keeps the JPG quality control active.
                boolean pngSelected = radioGroup.getCheckedRadioButtonId() == R.id.collage_export_format_1;
                seekBar.setEnabled(!pngSelected);
                seekBar.setAlpha(pngSelected ? 0.4f : 1.0f);
                ((TextView) view.findViewById(R.id.collage_export_quality_label)).setText(pngSelected ? "JPG \u8d28\u91cf\uff08PNG \u4e0d\u9002\u7528\uff09" : "JPG \u8d28\u91cf " + (seekBar.getProgress() + 60) + "%");
                return;
            }
            case 8: {
                HomeDualModel homeDualModel = (HomeDualModel) this.target;
                HomePhotoModel homePhotoModel = (HomePhotoModel) this.value;
                byte[] bytes = (byte[]) this.extra;
                homeDualModel.busy = false;
                // The photo time is the later of rearTime and frontTime; for example, 1200 and
                // 1250 give 1250. It is saved with quality 0, no watermark and the last flag true,
                // after busy is already cleared.
                homePhotoModel.saveNewPhoto(bytes, Math.max(homeDualModel.rearTime, homeDualModel.frontTime), 0.0f, null, true);
                homeDualModel.notifyChanged();
                return;
            }
            case 9: {
                ImageCompressionModel imageCompressionModel = (ImageCompressionModel) this.target;
                CompressionSettings compressionSettings = (CompressionSettings) this.value;
                ArrayList items = (ArrayList) this.extra;
                String watermarkErrorMessage = "";
                try {
                    // Same shape as action 3: task is reset first, and finally always clears
                    // busy and posts the error text or "".
                    imageCompressionModel.task = null;
                    imageCompressionModel.task = BatchTask.createCompressionTask(imageCompressionModel.getApplication(), compressionSettings, items);
                    imageCompressionModel.postResult("");
                    // ImageCompressionTask2 with action 4 hits that class's default branch, which
                    // posts an empty result.
                    imageCompressionModel.task.process(false, new CompressionStateSupplier(imageCompressionModel, 1), new ImageCompressionTask2(imageCompressionModel, 4));
                } catch (Exception | OutOfMemoryError e) {
                    watermarkErrorMessage = BatchTask.compressionErrorMessage(e);
                } finally {
                    imageCompressionModel.busy = false;
                    imageCompressionModel.postResult(watermarkErrorMessage);
                }
                return;
            }
            case 10: {
                ImageEditorModel imageEditorModel = (ImageEditorModel) this.target;
                Uri uri = (Uri) this.value;
                EditState editParams = (EditState) this.extra;
                Handler handler = imageEditorModel.mainHandler;
                try {
                    // saveBackground runs on whichever thread executes this runnable. Its returned
                    // path goes to the main handler as action 11, built with the second
                    // constructor so the String lands in value and the model in target.
                    handler.post(new DispatchRunnable(11, imageEditorModel.source.saveBackground(uri), imageEditorModel, editParams));
                    return;
                } catch (Exception | OutOfMemoryError e) {
                    // Any Exception or OutOfMemoryError from saving is turned into the editor's
                    // error message and posted as EditorTask mode 5 instead.
                    handler.post(new EditorTask(imageEditorModel, ImageEditorModel.errorMessage(e), 5));
                    return;
                }
            }
            case 11: {
                ImageEditorModel imageEditorModel = (ImageEditorModel) this.target;
                EditState editParams = (EditState) this.extra;
                String backgroundFile = (String) this.value;
                // If the model was released before this ran, the saved path is dropped. Otherwise
                // it becomes the background with canvasMode 1 and is applied through
                // applyOperation.
                if (!imageEditorModel.released) {
                    imageEditorModel.exiting = false;
                    editParams.backgroundFile = backgroundFile;
                    editParams.canvasMode = 1;
                    imageEditorModel.applyOperation(editParams);
                    return;
                }
                return;
            }
            case 12:
                ToolPhotoPickerActivity.handleCheckResult((ToolPhotoPickerActivity) this.target, (ArrayList) this.extra, (String) this.value);
                return;
            case 13: {
                WatermarkAssetsModel watermarkAssetsModel = (WatermarkAssetsModel) this.target;
                JsonIoAction2 assetTask = (JsonIoAction2) this.extra;
                String message = (String) this.value;
                boolean failed = false;
                try {
                    // A failed asset task sets failed and uses the exception message, or a fixed
                    // fallback text when that message is null.
                    assetTask.run();
                } catch (Exception | OutOfMemoryError e) {
                    failed = true;
                    if (e.getMessage() == null) {
                        message = "\u7d20\u6750\u5904\u7406\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                    } else {
                        message = e.getMessage();
                    }
                }
                try {
                    // The asset list is reloaded whether or not the task failed. If reloading
                    // throws, assets keeps its previous value and a fixed note is appended,
                    // preceded by a newline only when message already has text.
                    watermarkAssetsModel.assets = WatermarkImageUtils.listAssets(watermarkAssetsModel.getApplication());
                } catch (Exception | OutOfMemoryError e) {
                    failed = true;
                    message = TextUtils2.concat(TextUtils2.builderOf(message), message.isEmpty() ? "" : "\n", "\u7d20\u6750\u5e93\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
                watermarkAssetsModel.busy = false;
                // busy is cleared before the new AssetState is posted; its second field is false
                // here and its third is the combined failure flag.
                watermarkAssetsModel.state.postValue(new AssetState(watermarkAssetsModel.assets, false, failed, message));
                return;
            }
            default: {
                ImageView imageView = (ImageView) this.extra;
                String tag = (String) this.value;
                HomeGridAdapter homeGridAdapter = (HomeGridAdapter) this.target;
                // The error is shown only while the preview dialog is open and the ImageView still
                // carries this very tag object. Because == compares identity, a view retagged for
                // another image is left alone, even if the tags hold equal text.
                if (!((ImagePreviewDialog) homeGridAdapter.source).dismissed && imageView.getTag() == tag) {
                    imageView.setImageResource(android.R.drawable.ic_dialog_alert);
                    ((ImagePreviewDialog) homeGridAdapter.source).titleView.setText("\u90e8\u5206\u56fe\u7247\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u8fd4\u56de\u91cd\u8bd5");
                    return;
                }
                return;
            }
        }
    }

    /**
     * Same fields, with value before target. A call whose second argument is statically a String
     * binds here, as action 10 does when it posts action 11 with the saved path first and the
     * model second.
     */
    public DispatchRunnable(int action, String value, Object target, Object extra) {
        this.action = action;
        this.target = target;
        this.extra = extra;
        this.value = value;
    }
}
