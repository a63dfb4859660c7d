package androidx.core.content.res;

import app.editor.draft.DraftStore;

import welvevan.AdDispatcher;

/**
 * Runnable merged by R8: the kind picks which deferred step runs for its owner, with one argument.
 */
public final class DeferredStep implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object arg;

    public DeferredStep(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8: {
                // The ad SDK failed to start: the waiting trigger key is freed so that a later
                // trigger can try again.
                DraftStore action = (DraftStore) owner;
                ((AdDispatcher) action.third).removePendingKey((String) arg);
                return;
            }
            default:
                return;
        }
    }
}
