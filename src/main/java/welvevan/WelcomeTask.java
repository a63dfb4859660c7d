/*
 * Runnable that passes a captured map of fetched IP info to WelcomeActivity's logging. Mode 0
 * calls logFirstFetchedIpInfo, and any other mode calls logSecondFetchedIpInfo.
 */
package welvevan;

import com.dorrato.dgncamera.activity.WelcomeActivity;

import java.util.Map;

public final class WelcomeTask implements Runnable {

    public final int mode;
    public final Map params;

    public WelcomeTask(Map params, int mode) {
        this.mode = mode;
        this.params = params;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                WelcomeActivity.logFirstFetchedIpInfo(params);
                break;
            default:
                WelcomeActivity.logSecondFetchedIpInfo(params);
                break;
        }
    }
}
