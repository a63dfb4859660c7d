/*
 * Checkpoints the draft session of an album collage model (taskId 0) or a GIF maker model (any
 * other id), casting model to that type. When notifySaved is set, it then posts that model's id-2
 * task to its mainHandler. If checkpoint throws, the exception leaves run before anything is
 * posted.
 */
package com.dorrato.dgncamera.home;

import androidx.lifecycle.AndroidViewModel;

import java.io.IOException;

import org.json.JSONException;

public final class ModelNotifyTask implements ThrowingTask {
    public final int taskId;
    public final AndroidViewModel model;
    public final boolean notifySaved;

    public ModelNotifyTask(AndroidViewModel model, boolean notifySaved, int taskId) {
        this.taskId = taskId;
        this.model = model;
        this.notifySaved = notifySaved;
    }

    @Override public void run() throws IOException, JSONException {
        switch (taskId) {
            case 0:
                AlbumCollageModel collage = (AlbumCollageModel) model;
                collage.session.checkpoint();
                if (notifySaved) collage.mainHandler.post(new AlbumCollageTask2(collage, 2));
                break;
            default:
                GifMakerModel gif = (GifMakerModel) model;
                gif.session.checkpoint();
                if (notifySaved) gif.mainHandler.post(new GifDraftLoader(gif, 2));
                break;
        }
    }
}
