/*
 * Immutable snapshot of a collage's layout and export state. Each constructor copies the image
 * list into an unmodifiable list, so later changes to the source list do not show through. One
 * constructor builds a fresh layout with defaults (not busy, empty note, no export); the other
 * copies the fields from a HomeCollageModel and attaches a status note.
 */
package com.dorrato.dgncamera.home;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CollageParams {
    public final List images;
    public final int columns;
    public final int target;
    public final int gap;
    public final int background;
    public final boolean fill;
    public final boolean header;
    public final boolean numbering;
    public final String title;
    public final boolean busy;
    public final String note;
    public final Uri uri;
    public final ExportResult export;
    public final File file;

    public CollageParams(ArrayList images, int columns, int gap, int background, boolean fill, boolean header, boolean numbering, String title) {
        this.images = Collections.unmodifiableList(new ArrayList<>(images));
        this.columns = columns;
        // target is the image count with a floor of 2: 1 image gives 2, 5 images give 5.
        this.target = Math.max(2, images.size());
        this.gap = gap;
        this.background = background;
        this.fill = fill;
        this.header = header;
        this.numbering = numbering;
        this.title = title;
        this.busy = false;
        this.note = "";
        this.uri = null;
        this.export = null;
        this.file = null;
    }

    /**
     * Values are read once here: target, busy, export and file come from the model, whereas the
     * other constructor derives target and leaves the rest empty.
     */
    public CollageParams(HomeCollageModel model, String status) {
        this.images = Collections.unmodifiableList(new ArrayList<>(model.photos));
        this.columns = model.columns;
        this.target = model.target;
        this.gap = model.gap;
        this.background = model.background;
        this.fill = model.fill;
        this.header = model.header;
        this.numbering = model.numbering;
        this.busy = model.busy;
        this.title = model.title;
        this.note = status;
        this.uri = model.exportUri;
        this.export = model.export;
        this.file = model.draftDir;
    }
}
