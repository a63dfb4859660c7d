/*
 * Holds process-wide static foreground state that only the lifecycle callbacks update: a count of
 * started activities, a weak reference to the last resumed one, and whether an agreement or
 * privacy page is in front. resolveActivity reads this state to pick an activity for showing an
 * ad, so its answer depends on an instance having been registered with the Application.
 */
package welvevan;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dorrato.dgncamera.activity.PrivacyActivity;
import com.dorrato.dgncamera.activity.UserAgreementActivity;

import java.lang.ref.WeakReference;

/**
 * 跟踪当前可见的 Activity，供展示广告时选择承载页面。
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    // 已 start 且未 stop 的 Activity 数，为 0 表示应用在后台
    public static int startedCount;

    // 隐私政策/用户协议页处于前台时为 true
    public static boolean privacyShowing;

    // 当前 resumed 的 Activity
    public static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /**
     * 优先返回当前可见的本应用 Activity；withFallback > 0 时回退到 sourceActivity；
     * 都不可用时返回 null。
     */
    public static Activity resolveActivity(Activity sourceActivity, int withFallback) {
        // 隐私/用户协议页在前台时不展示
        if (privacyShowing) {
            return null;
        }
        // 应用在后台时不展示
        if (startedCount == 0) {
            return null;
        }
        // The weak reference lets a destroyed activity be garbage-collected. get() then returns
        // null, and the fallback path is tried.
        Activity current = currentActivity.get();
        // 只接受本应用包名下、未结束的当前 Activity
        if (current != null && current.getClass().getName().startsWith("com.dorrato.dgncamera.")
                && !current.isFinishing() && !current.isDestroyed()) {
            return current;
        }
        // When withFallback > 0, sourceActivity must be non-null, because it is dereferenced here
        // without a check.
        if (withFallback > 0 && !sourceActivity.isFinishing() && !sourceActivity.isDestroyed()) {
            return sourceActivity;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // The flag follows whichever activity resumed last, so it stays set until a different
        // activity resumes.
        privacyShowing = activity instanceof PrivacyActivity || activity instanceof UserAgreementActivity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only clears when the paused activity is the one held, so a pause of any other activity
        // leaves the current reference intact.
        if (currentActivity.get() == activity) {
            currentActivity.clear();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so a stop without a matching start cannot drive the count negative.
        startedCount = Math.max(0, startedCount - 1);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity.get() == activity) {
            currentActivity.clear();
        }
    }
}
