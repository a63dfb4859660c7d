/*
 * Applies new collage layout settings to a shared HomeCollageModel and persists them as a draft,
 * all inside run. Each requested value is clamped into its allowed range before it is written to
 * the model, and a change that alters the rendered image drops the previous export. Every model
 * field the step may touch is snapshotted first, so a failed draft save leaves the model as it was
 * and the error still reaches the caller.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public final class CollageSettingsTask implements JsonIoCallback {
    public final HomeCollageModel model;
    public final int columns;
    public final int maxCount;
    public final int gap;
    public final int background;
    public final boolean fill;
    public final boolean header;
    public final boolean numbering;
    public final String title;

    public CollageSettingsTask(
        HomeCollageModel model,
        int columns,
        int maxCount,
        int gap,
        int background,
        boolean fill,
        boolean header,
        boolean numbering,
        String title
    ) {
        this.model = model;
        this.columns = columns;
        this.maxCount = maxCount;
        this.gap = gap;
        this.background = background;
        this.fill = fill;
        this.header = header;
        this.numbering = numbering;
        this.title = title;
    }

    @Override
    public void run() throws IOException, JSONException {
        HomeCollageModel model = this.model;
        // Copies the photo list instead of keeping a view of it, because the rollback clears
        // model.photos and a view would be emptied along with it.
        List<CollagePhoto> previous = Collections.unmodifiableList(new ArrayList<>(model.photos));
        int oldColumns = model.columns;
        int oldTarget = model.target;
        int oldGap = model.gap;
        int oldBackground = model.background;
        boolean oldFill = model.fill;
        boolean oldHeader = model.header;
        boolean oldNumbering = model.numbering;
        String oldTitle = model.title;
        // The export and draft fields are not assigned below, but clearExport and saveDraft are
        // called, so they are snapshotted here to be restored on failure.
        Uri oldUri = model.exportUri;
        ExportResult oldExport = model.export;
        File oldDraft = model.draftDir;
        String oldName = model.draftName;
        model.columns = Math.max(1, Math.min(4, columns));
        // The target never drops below the photo count: with 5 photos, maxCount 3 gives max(5, 3)
        // = 5, while maxCount 20 with 2 photos gives 16.
        model.target = Math.max(model.photos.size(), Math.max(2, Math.min(16, maxCount)));
        model.gap = Math.max(0, Math.min(32, gap));
        model.background = Math.max(0, Math.min(2, background));
        model.fill = fill;
        model.header = header;
        model.numbering = numbering;
        model.title = title;
        // Any change that affects the rendered collage invalidates the last export.
        if (oldColumns != model.columns
            || oldGap != model.gap
            || oldBackground != model.background
            || oldFill != model.fill
            || oldHeader != model.header
            || oldNumbering != model.numbering
            || !oldTitle.equals(model.title)) {
            // Target is not part of the comparison, so changing only maxCount keeps the existing
            // export.
            model.clearExport();
        }
        try {
            model.saveDraft();
        } catch (Exception exception) {
            // Restore the previous state when the draft cannot be saved.
            model.draftDir = oldDraft;
            model.draftName = oldName;
            // Refills the same list object instead of assigning a new one, so references already
            // held to model.photos see the restored contents.
            model.photos.clear();
            model.photos.addAll(previous);
            model.columns = oldColumns;
            model.target = oldTarget;
            model.gap = oldGap;
            model.background = oldBackground;
            model.fill = oldFill;
            model.header = oldHeader;
            model.numbering = oldNumbering;
            model.title = oldTitle;
            model.exportUri = oldUri;
            model.export = oldExport;
            throw exception;
        }
    }
}
