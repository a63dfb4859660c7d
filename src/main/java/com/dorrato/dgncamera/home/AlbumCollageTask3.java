package com.dorrato.dgncamera.home;

/** Runs an AlbumCollageActivity callback selected by kind. */
public final class AlbumCollageTask3 implements Runnable {
    public final int kind;
    public final AlbumCollageActivity activity;
    /**
     * Arguments come as (activity, kind), the reverse of the field order.
     */
    public AlbumCollageTask3(AlbumCollageActivity targetActivity, int kind) {
        this.kind = kind;
        activity = targetActivity;
    }
    @Override
    public final void run() {
        // Each kind calls one AlbumCollageActivity handler with the stored activity. Kind 14 and
        // every higher or unlisted number fall to default and save the draft on back, so a new
        // kind must be added before default.
        switch (kind) {
            case 0: activity.exportReady(); break;
            case 1: activity.header(); break;
            case 2: activity.onReplaceClicked(); break;
            case 3: activity.change(new AlbumCollageConsumer(0)); break;
            case 4: activity.remove(); break;
            case 5: activity.change(new AlbumCollageConsumer(3)); break;
            case 6: activity.change(new AlbumCollageConsumer(1)); break;
            case 7: activity.caption(); break;
            case 8: if (activity.edit != null) activity.model.perform(() -> activity.model.saveDraft(false), "草稿已保存"); break;
            case 9: activity.change(new AlbumCollageConsumer(2)); break;
            case 10: activity.change(config -> { config.items.get(activity.index()).x = .5f; config.items.get(activity.index()).y = .5f; }); break;
            case 11: activity.sort(); break;
            case 12: activity.historyRequested = true; activity.model.executor.execute(activity.model::loadHistory); break;
            case 13: activity.onOpenAppSettings(); break;
            default: activity.model.perform(() -> activity.model.saveDraft(true), "草稿已保存"); break;
        }
    }
}
