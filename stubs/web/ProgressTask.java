// Stand-in for the ad SDK's landing-page progress task (its handler and current progress).
package web;

import android.os.Handler;
import android.os.Looper;

public class ProgressTask {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int progress;

    public int getProgress() {
        return progress;
    }
}
