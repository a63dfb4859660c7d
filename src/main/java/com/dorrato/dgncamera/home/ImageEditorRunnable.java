package com.dorrato.dgncamera.home;

import android.content.ClipData;
import android.content.Intent;

/**
 * mode 0 opens the exported image in the work detail page, other modes share it.
 */
public final class ImageEditorRunnable implements Runnable {

    public final int mode;
    public final ImageEditorActivity activity;
    public final StoredImage handler;

    public ImageEditorRunnable(ImageEditorActivity activity, StoredImage info, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.handler = info;
    }

    @Override
    public void run() {
        // Mode 0 opens the exported image and any other value shares it. Both receive the same
        // StoredImage.
        switch (this.mode) {
        case 0:
            this.activity.startActivity(new Intent(this.activity, WorkDetailActivity.class).putExtra("uri", this.handler.uri.toString()));
            break;
        default:
            Intent send = new Intent(Intent.ACTION_SEND).setType(this.handler.mime).putExtra(Intent.EXTRA_STREAM, this.handler.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setClipData(ClipData.newRawUri("编辑图片", this.handler.uri));
            this.activity.startActivity(Intent.createChooser(send, "分享图片"));
            break;
        }
    }
}
