// Stand-in for GroMore's adapter init trace hook (records which task initialised for a context).
package ad.task;

import android.content.Context;

public final class InitRecorder {
    public static void record(Context context, String taskName) {
    }
}
