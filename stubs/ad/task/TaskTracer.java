// Stand-in for GroMore's adapter task trace hook (records which task ran for a context).
package ad.task;

import android.content.Context;

public final class TaskTracer {
    public static void trace(Context context, String taskName) {
    }
}
