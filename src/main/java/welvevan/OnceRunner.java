/*
 * Runs a task at most once per instance. The first runOnce call sets running, runs the task, and
 * then runs onComplete even if the task throws. Later calls return at once without running either.
 */
package welvevan;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class OnceRunner {

    public volatile boolean running;

    public final Set listeners =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * 执行 Runnable 并守卫仅一次。
     * 使用volatile变量做单次执行守卫
     */
    public final void runOnce(Runnable runnable, Runnable onComplete) {
        if (running) {
            return;
        }
        running = true;
        try {
            runnable.run();
        } finally {
            onComplete.run();
        }
    }
}
