/*
 * Runnable with two uses set by its constructor. Mode 0 hands a rendered preview bitmap to an
 * ImageEditorModel if that render is still current, and mode 1 forwards a photo-picker page load
 * to ToolPhotoPickerActivity.handleLoad. The untyped fields are shared by both uses, so what each
 * one holds depends on mode.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class ImageLoadTask implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;
    public final Object payload;
    public final Object extra;
    public final boolean flag;

    public ImageLoadTask(ImageEditorModel target, int index, Bitmap payload, EditState extra, boolean flag) {
        this.mode = 0;
        this.target = target;
        this.index = index;
        this.payload = payload;
        this.extra = extra;
        this.flag = flag;
    }

    /**
     * Mode 1 keeps filterGif in flag, sourceValue in payload, items in extra and nextOffset in
     * index.
     */
    public ImageLoadTask(ToolPhotoPickerActivity target,
            boolean filterGif, String sourceValue,
            ArrayList<String> items, int nextOffset) {
        this.mode = 1;
        this.target = target;
        this.flag = filterGif;
        this.payload = sourceValue;
        this.extra = items;
        this.index = nextOffset;
    }

    @Override
    public final void run() {
        switch (mode) {
            default:
                ToolPhotoPickerActivity.handleLoad((ToolPhotoPickerActivity) target,
                        flag,
                        (String) payload, (ArrayList<String>) extra, index);
                break;
            case 0:
                ImageEditorModel _this = (ImageEditorModel) target;
                int requestId = index;
                Bitmap preview = (Bitmap) payload;
                EditState appliedParams = (EditState) extra;
                boolean commit = flag;
                // A result that arrives after release, or whose request id no longer matches the
                // model's revision, is stale, and its bitmap is recycled here because nothing else
                // will use it. Otherwise it is published with LiveData.setValue, which must be
                // called on the main thread.
                if (_this.released || requestId != _this.revision) {
                    preview.recycle();
                } else {
                    _this.exitLiveData.setValue(new RenderResult(
                            preview, appliedParams, commit));
                }
                break;
        }
    }
}
