package task;

import java.util.concurrent.atomic.AtomicBoolean;

import welvevan.AdDispatcher;

/**
 * Kind 1: runs next at most once, on the dispatcher's main thread, however often it is run.
 */
public final class GuardedRunnable implements Runnable {
    public final int kind;
    public final AdDispatcher dispatcher;
    public final AtomicBoolean done;
    public final Runnable next;

    public GuardedRunnable(int kind, AdDispatcher dispatcher, AtomicBoolean done, Runnable next) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.done = done;
        this.next = next;
    }

    @Override
    public void run() {
        if (done.compareAndSet(false, true)) {
            dispatcher.runOnMain(next);
        }
    }
}
