/*
 * Runnable steps for ImageEditorModel: request exit, announce exit, build small filter previews,
 * or discard drafts and then post either the exit or an error. Cases 2 and the default post their
 * follow-up to model.mainHandler instead of acting directly.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;

public final class ImageEditorTask2 implements Runnable {
    public final int action;
    public final ImageEditorModel model;

    public ImageEditorTask2(ImageEditorModel imageEditorModel, int action) {
        this.action = action;
        this.model = imageEditorModel;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                this.model.requestExit();
                return;
            case 1: // 后台任务完成后通知退出
                ImageEditorModel imageEditorClass = this.model;
                // A released editor gets no message; otherwise exiting is cleared before the exit
                // message is posted.
                if (!imageEditorClass.released) {
                    imageEditorClass.exiting = false;
                    imageEditorClass.postMessage("", "exit");
                }
                break;
            case 2: // 创建预览图
                ImageEditorModel model = this.model;
                model.getClass();
                Bitmap bitmap = null;
                ArrayList previews = new ArrayList();
                try {
                    int originalWidth = model.bitmap.getWidth();
                    int originalHeight = model.bitmap.getHeight();
                    // The longer side is capped at 144 px and never upscaled: a 2880x1440 image
                    // gives scale 0.05 and a 144x72 preview. Math.max(1, ...) keeps very thin
                    // images at least 1 px wide.
                    float scale = Math.min(1.0f, 144.0f / Math.max(originalWidth, originalHeight));
                    bitmap = Bitmap.createScaledBitmap(model.bitmap, Math.max(1, Math.round(originalWidth * scale)), Math.max(1, Math.round(originalHeight * scale)), true);
                    for (int filterType = 0; filterType < 5; filterType++) {
                        EditState all = new EditState();
                        all.filter = filterType;
                        // One preview is rendered per filter index 0 to 4 from the same downscaled
                        // bitmap, each with an otherwise default EditState.
                        previews.add(BitmapUtils.renderPreview(bitmap, all));
                    }
                    model.mainHandler.post(new AlbumCollageResultAction(24, model, previews));
                } catch (Exception | OutOfMemoryError unused) {
                    Iterator it = previews.iterator();
                    while (it.hasNext()) {
                        ((Bitmap) it.next()).recycle();
                    }
                } finally {
                    // createScaledBitmap can return the source bitmap itself when the size is
                    // unchanged, so the source is never recycled here.
                    if (bitmap != null && bitmap != model.bitmap) {
                        bitmap.recycle();
                    }
                }
                return;
            default: // 在后台执行，成功后通知退出，失败时上报错误信息
                ImageEditorModel editor = this.model;
                Handler handler = editor.mainHandler;
                try {
                    // Exit is signalled only after the unsaved changes are discarded. Any exception
                    // posts its error message instead.
                    editor.source.clearDrafts();
                    handler.post(new ImageEditorTask2(editor, 1));
                } catch (Exception e) {
                    handler.post(new EditorTask(editor, ImageEditorModel.errorMessage(e), 4));
                }
                break;
        }
    }
}
