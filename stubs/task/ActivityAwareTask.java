// Stand-in for the ad SDK's activity-bound task (runs with the current activity).
package task;

import android.app.Activity;

public interface ActivityAwareTask {
    void runWith(Activity activity);
}
