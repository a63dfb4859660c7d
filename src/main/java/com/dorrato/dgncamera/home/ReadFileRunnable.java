/*
 * Any nonzero action reads the combined photo file fully on the current thread and posts the bytes
 * to mainHandler as DispatchRunnable kind 8. If reading fails, it instead posts a new instance
 * with action 0, which on the handler thread clears busy, publishes failure result 4 and calls
 * notifyChanged.
 */
package com.dorrato.dgncamera.home;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/** 后台读取合成照片字节后交回主线程处理；动作0处理读取失败。 */
public final class ReadFileRunnable implements Runnable {
    public final int action;
    public final HomeDualModel dualModel;
    public final HomePhotoModel photoModel;

    public ReadFileRunnable(HomeDualModel model, HomePhotoModel photoModel, int action) {
        this.action = action;
        this.dualModel = model;
        this.photoModel = photoModel;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.dualModel.busy = false;
                this.photoModel.state.setValue(new PhotoResult(4, "读取合成照片失败，可重新合成", null));
                this.dualModel.notifyChanged();
                break;
            default:
                Handler handler = this.dualModel.mainHandler;
                try {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (FileInputStream input = new FileInputStream(this.dualModel.combinedFile())) {
                        // Chunks of 64 KiB are copied until read returns -1 at end of file, and
                        // try-with-resources closes the input even when reading fails.
                        byte[] buffer = new byte[65536];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            output.write(buffer, 0, count);
                        }
                    }
                    byte[] bytes = output.toByteArray();
                    handler.post(new DispatchRunnable(8, this.dualModel, this.photoModel, bytes));
                } catch (Exception | OutOfMemoryError ignored) {
                    handler.post(new ReadFileRunnable(this.dualModel, this.photoModel, 0));
                }
                break;
        }
    }
}
