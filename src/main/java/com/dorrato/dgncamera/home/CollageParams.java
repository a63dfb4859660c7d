package com.dorrato.dgncamera.home;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Snapshot of collage settings. images is a copied, unmodifiable list, so later changes to the
 * source list do not show here.
 */
public final class CollageParams {
    public final List images;
    public final int width;
    public final int height;
    public final int spacing;
    public final int padding;
    public final boolean hasBorder;
    public final boolean hasShadow;
    public final boolean flipped;
    public final String title;
    public final boolean busy;
    public final String note;
    public final Uri uri;
    public final ExportResult template;
    public final File file;

    public CollageParams(ArrayList images, int width, int spacing, int padding, boolean hasBorder, boolean hasShadow, boolean flipped, String watermark) {
        this.images = Collections.unmodifiableList(new ArrayList<>(images));
        this.width = width;
        // height is the image count with a floor of 2: 1 image gives 2, 5 images give 5.
        this.height = Math.max(2, images.size());
        this.spacing = spacing;
        this.padding = padding;
        this.hasBorder = hasBorder;
        this.hasShadow = hasShadow;
        this.flipped = flipped;
        this.title = watermark;
        this.busy = false;
        this.note = "";
        this.uri = null;
        this.template = null;
        this.file = null;
        Math.max(60, Math.min(100, 95));
    }

    /**
     * Copies the model's current values. note holds the given status text and file holds the draft
     * directory.
     */
    public CollageParams(HomeCollageModel model, String status) {
        this.images = Collections.unmodifiableList(new ArrayList<>(model.photos));
        this.width = model.columns;
        this.height = model.target;
        this.spacing = model.gap;
        this.padding = model.background;
        this.hasBorder = model.fill;
        this.hasShadow = model.header;
        this.flipped = model.numbering;
        this.busy = model.busy;
        this.title = model.title;
        this.note = status;
        this.uri = model.exportUri;
        this.template = model.export;
        this.file = model.draftDir;
    }
}
