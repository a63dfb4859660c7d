/*
 * Ties one AlbumCollageActivity action to a Runnable. The constructor fixes the activity and a
 * kind, and run calls the matching static AlbumCollageActivity method with that activity. Kinds 0
 * to 13 each map to one method. Any other value, including 14, runs onBackDraftSaved.
 */
package com.dorrato.dgncamera.home;

/** Runs an AlbumCollageActivity callback selected by kind. */
public final class AlbumCollageTask3 implements Runnable {
    public final int kind;
    public final AlbumCollageActivity activity;
    /**
     * The arguments come in the order activity then kind, the reverse of the field order.
     */
    public AlbumCollageTask3(AlbumCollageActivity targetActivity, int kind) {
        this.kind = kind;
        activity = targetActivity;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: AlbumCollageActivity.onExportReady(activity); break;
            case 1: AlbumCollageActivity.onHeaderToggled(activity); break;
            case 2: AlbumCollageActivity.onReplaceClicked(activity); break;
            case 3: AlbumCollageActivity.onLayoutTypeSelected(activity); break;
            case 4: AlbumCollageActivity.onRemoveClicked(activity); break;
            case 5: AlbumCollageActivity.onBorderlessSelected(activity); break;
            case 6: AlbumCollageActivity.onFillClicked(activity); break;
            case 7: AlbumCollageActivity.onCaptionClicked(activity); break;
            case 8: AlbumCollageActivity.onDraftSaveRequested(activity); break;
            case 9: AlbumCollageActivity.onFillFormatSelected(activity); break;
            case 10: AlbumCollageActivity.onDefaultsRestored(activity); break;
            case 11: AlbumCollageActivity.onSortClicked(activity); break;
            case 12: AlbumCollageActivity.onDraftHistoryRequested(activity); break;
            case 13: AlbumCollageActivity.onOpenAppSettings(activity); break;
            // Reached for 14 and for every value outside 0 to 13.
            default: AlbumCollageActivity.onBackDraftSaved(activity); break;
        }
    }
}
