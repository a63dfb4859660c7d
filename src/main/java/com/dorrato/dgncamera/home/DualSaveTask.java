/*
 * Writes one side's photo bytes into the model's dual folder, creating the folder when it is
 * absent. The write goes through AtomicFile, so a failed write leaves the earlier file in place.
 * The callback matching the outcome travels with the posted task.
 */
package com.dorrato.dgncamera.home;

import android.os.Handler;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves one side's photo for the dual draft. The result is posted to the main handler as
 * PhotoSavedTask or AlbumCollageResultAction(18).
 */
public final class DualSaveTask implements Runnable {
    public final HomeDualModel model;
    public final boolean back;
    public final byte[] bytes;
    /**
     * Not used by the write itself; it is passed unchanged to PhotoSavedTask.
     */
    public final long unmistakableMillis;
    public final Runnable success;
    public final Runnable failure;

    public DualSaveTask(HomeDualModel model, boolean back, byte[] bytes, long unmistakableMillis, Runnable success, Runnable failure) {
        this.model = model;
        this.back = back;
        this.bytes = bytes;
        this.unmistakableMillis = unmistakableMillis;
        this.success = success;
        this.failure = failure;
    }

    @Override public void run() {
        boolean saveBack = back;
        byte[] saveBytes = bytes;
        long saveTime = unmistakableMillis;
        Runnable onSuccess = success;
        HomeDualModel host = model;
        Handler mainThread = host.mainHandler;
        File draftDirectory = host.dualDir;
        try {
            // Throws only when the folder is absent and mkdirs fails; the IOException reaches the
            // outer catch, which posts the failure.
            if (!draftDirectory.isDirectory() && !draftDirectory.mkdirs()) throw new IOException("Cannot create dual folder");
            File photo = host.photoFile(saveBack);
            AtomicFile atomic = new AtomicFile(photo);
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(saveBytes);
                atomic.finishWrite(output);
            } catch (Exception exception) {
                // failWrite discards the partial temporary file, and the rethrow lets the outer
                // catch post the failure.
                if (output != null) atomic.failWrite(output);
                throw exception;
            }
            mainThread.post(new PhotoSavedTask(host, saveBack, saveTime, onSuccess));
        } catch (Exception | OutOfMemoryError exception) {
            mainThread.post(new AlbumCollageResultAction(18, host, failure));
        }
    }
}
