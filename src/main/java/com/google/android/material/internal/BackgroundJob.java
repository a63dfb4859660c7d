package com.google.android.material.internal;

import com.dorrato.dgncamera.home.BatchTask;
import com.dorrato.dgncamera.home.BatchWatermarkModel;
import com.dorrato.dgncamera.home.BatchWatermarkSupplier;
import com.dorrato.dgncamera.home.BatchWatermarkWorker;
import com.dorrato.dgncamera.home.CompressionStateSupplier;
import com.dorrato.dgncamera.home.EditorToolPanel;
import com.dorrato.dgncamera.home.ImageCompressionModel;
import com.dorrato.dgncamera.home.ImageCompressionTask2;
import com.dorrato.dgncamera.home.RemoveItemConsumer;

import java.io.IOException;

/**
 * The app's background jobs (not Material code; only the package name is borrowed), selected by
 * kind. Kind 1 runs the open batch watermark task: all waiting photos, or only the failed ones;
 * kind 4 does the same for the open compression task.
 * Kind 5 removes the image editor's most recent privacy mask (flag) or drawing.
 */
public final class BackgroundJob implements Runnable {
    public final boolean flag;
    public final Object target;
    public final int kind;

    public BackgroundJob(boolean flag, Object target, int kind) {
        this.flag = flag;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                BatchWatermarkModel model = (BatchWatermarkModel) target;
                String message = "";
                try {
                    if (model.task == null) throw new IOException("请先打开原任务");
                    model.postStatus("");
                    // Stops between photos once the screen asks to stop or the model is cleared.
                    model.task.process(flag, new BatchWatermarkSupplier(model, 0), new BatchWatermarkWorker(model, 1));
                } catch (Exception | OutOfMemoryError error) {
                    message = BatchTask.watermarkErrorMessage(error);
                } finally {
                    // busy is cleared before the last post, so the screen sees the task stopped.
                    model.busy = false;
                    model.postStatus(message);
                }
                return;
            }
            case 6:
                // Deletes the open work of the detail screen (flag: the system already deleted it).
                ((com.dorrato.dgncamera.home.WorkDetailActivity) target).deleteFile(flag);
                return;
            case 4: {
                ImageCompressionModel model = (ImageCompressionModel) target;
                String message = "";
                try {
                    if (model.task == null) throw new IOException("请先打开任务");
                    model.postResult("");
                    // Stops between photos once a pause is asked for or the model is released.
                    model.task.process(flag, new CompressionStateSupplier(model, 0), new ImageCompressionTask2(model, 4));
                } catch (Exception | OutOfMemoryError error) {
                    message = BatchTask.compressionErrorMessage(error);
                } finally {
                    model.busy = false;
                    model.postResult(message);
                }
                return;
            }
            case 5:
                ((EditorToolPanel) target).updateDocument(new RemoveItemConsumer(flag));
                return;
        }
    }
}
