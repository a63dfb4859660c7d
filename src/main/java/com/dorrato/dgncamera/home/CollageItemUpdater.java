/*
 * Replaces one collage photo with a copy that carries a new label and offsets, clears the model's
 * export and saves the draft, all inside run. If saving throws, the old photo, export and export
 * URI are put back before the exception is rethrown, so the model is left as it was before the
 * call.
 */
package com.dorrato.dgncamera.home;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public final class CollageItemUpdater implements JsonIoCallback {
    public final HomeCollageModel model;
    public final int index;
    public final String label;
    public final float offsetX;
    public final float offsetY;

    public CollageItemUpdater(HomeCollageModel model, int index, String label,
            float offsetX, float offsetY) {
        this.model = model;
        this.index = index;
        this.label = label;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void run() throws IOException, JSONException {
        ArrayList<CollagePhoto> photos = model.photos;
        // An index outside the photo list throws here, before anything in the model has changed.
        CollagePhoto old = photos.get(index);
        // Only file and time come from the old entry; label and both offsets come from this
        // updater.
        CollagePhoto updated = new CollagePhoto(
                old.file, old.time, label, offsetX, offsetY);
        photos.set(index, updated);
        // Kept so the catch block can put back the export that clearExport is about to drop.
        ExportResult oldExport = model.export;
        model.clearExport();
        try {
            model.saveDraft();
        } catch (Exception e) {
            // Roll back the change if the draft cannot be saved.
            photos.set(index, old);
            model.export = oldExport;
            model.exportUri = oldExport == null ? null : oldExport.uri;
            throw e;
        }
    }
}
