/*
 * Receives the outcome of an encode and routes it either to the collage model or to the photo
 * model, as chosen by useCollage at construction. The quality and the Watermark go along to
 * whichever path handles the data.
 */
package com.dorrato.dgncamera.home;

public final class HomeResultCallback implements EncodeCallback {
    public final HomeActivity activity;
    public final boolean useCollage;
    public final float quality;
    public final Watermark callback;

    public HomeResultCallback(HomeActivity homeActivity, boolean useCollage, float quality, Watermark watermark) {
        this.activity = homeActivity;
        this.useCollage = useCollage;
        this.quality = quality;
        this.callback = watermark;
    }

    @Override
    public final void onError(String message) {
        HomeActivity homeActivity = this.activity;
        // A collage error marks the model not busy and posts the message. A photo error publishes
        // PhotoResult code 4 through LiveData.setValue, so this must run on the main thread.
        if (this.useCollage) {
            HomeCollageModel collageModel = homeActivity.collageModel;
            collageModel.busy = false;
            collageModel.postStatus(message);
            return;
        }
        homeActivity.photoModel.state.setValue(new PhotoResult(4, message, null));
    }

    @Override
    public final void onData(byte[] bytes, long timestamp) {
        HomeActivity homeActivity = this.activity;
        if (this.useCollage) {
            HomeCollageModel collageModel = homeActivity.collageModel;
            // The collage path stores the bytes, timestamp, quality and listener on the model
            // before queuing CollageModelTask 3 on its executor, then sets the activity's
            // collageReplace to -1.
            collageModel.pendingBytes = bytes;
            collageModel.timestamp = timestamp;
            collageModel.scale = this.quality;
            collageModel.listener = this.callback;
            collageModel.executor.execute(new CollageModelTask(collageModel, 3));
            homeActivity.collageReplace = -1;
            return;
        }
        HomePhotoModel photoModel = homeActivity.photoModel;
        Watermark watermark = this.callback;
        // The photo path saves directly with the last flag false, unlike the dual-camera save in
        // DispatchRunnable action 8.
        photoModel.saveNewPhoto(bytes, timestamp, this.quality, watermark, false);
    }
}
