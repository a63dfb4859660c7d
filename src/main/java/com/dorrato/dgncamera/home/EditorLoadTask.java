/*
 * Main-thread step that hands finished background work to its owner, with mode picking one of two
 * unrelated jobs. With mode 0, EditorTask posts it through the model's mainHandler after a draft
 * loads: it installs the draft store, history, sizes, bitmap and pending export into an
 * ImageEditorModel, then renders a preview and queues further work on the model's worker. Any
 * other mode forwards ad-loading results to WelcomeActivity.onAdsLoaded.
 */
package com.dorrato.dgncamera.home;

import android.graphics.Bitmap;

import app.editor.draft.DraftStore;

import welvevan.AdItem;
import welvevan.AdWaterfall;
import welvevan.InterstitialCallback;
import welvevan.InterstitialLoader;
import welvevan.MediationGroup;

import com.dorrato.dgncamera.activity.WelcomeActivity;

public final class EditorLoadTask implements Runnable {
   /**
    * The fields are typed Object because the two modes store different types; run casts each one
    * according to mode.
    */
   public final int mode; public final Object owner, bitmap, session, history, sizes, draft;

    public EditorLoadTask(Object owner, Object bitmap, Object session, Object history, Object sizes, Object draft, int flag) {
        mode = flag; this.owner = owner; this.bitmap = bitmap; this.session = session; this.history = history; this.sizes = sizes; this.draft = draft;
    }

    @Override public void run() {
        if (mode == 0) {ImageEditorModel m = (ImageEditorModel) owner; Bitmap b = (Bitmap) bitmap; DraftStore d = (DraftStore) session;
             EditHistory h = (EditHistory) history; int[] dim = (int[]) sizes; StoredImage image = (StoredImage) draft;

            // A model released while the load ran keeps nothing, so the decoded bitmap is recycled
            // here instead of being installed.
            if (m.released) b.recycle();
            else {
                // The first two entries of dim, from getOrientedSize, go into previewSize and
                // targetSize.
                m.source = d; m.history = h; m.previewSize = dim[0];
                // All fields, including history, are set before publishState and renderPreview,
                // because renderPreview reads m.history rather than the local h.
                m.targetSize = dim[1]; m.bitmap = b; m.renderTask = image; m.exiting = false; m.publishState();

                m.renderPreview(m.history.current()); m.worker.execute(new ImageEditorTask2(m, 2));
            }
        } else {
            WelcomeActivity.onAdsLoaded((WelcomeActivity) owner, (AdItem) bitmap, (InterstitialLoader) session,
                    (MediationGroup) history, (AdWaterfall) sizes, (InterstitialCallback) draft);
        }
    }
}
