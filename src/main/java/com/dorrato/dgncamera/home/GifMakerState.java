package com.dorrato.dgncamera.home;

/**
 * Snapshot of the GIF maker for the screen: busy flag, status text, a copy of the config (null
 * until a draft is open), the draft id and whether the config differs from the last saved one.
 */
public final class GifMakerState {
    public final boolean busy;
    public final String status;
    public final GifConfig edit;
    public final String draft;
    public final boolean modified;

    public GifMakerState(boolean busy, String status, GifConfig edit, String draft, boolean modified) {
        this.busy = busy;
        this.status = status;
        this.edit = edit;
        this.draft = draft;
        this.modified = modified;
    }
}
