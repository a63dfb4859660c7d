package com.dorrato.dgncamera.home;

/**
 * One state of the album collage screen: busy while a job runs, the status message, a copy of the
 * draft's config (null before a draft is open), the draft id, and whether the config differs from
 * the last saved one.
 */
public final class AlbumEvent {
    public final boolean busy;
    public final String message;
    public final CollageConfig snapshot;
    public final String draft;
    public final boolean dirty;

    public AlbumEvent(boolean busy, String message, CollageConfig snapshot, String draft, boolean dirty) {
        this.busy = busy;
        this.message = message;
        this.snapshot = snapshot;
        this.draft = draft;
        this.dirty = dirty;
    }
}
