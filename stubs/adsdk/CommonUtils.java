// Stand-in for the CSJ SDK's screen helpers (UIUtils: screen height in px, screen width in dp).
package adsdk;

import android.content.Context;
import android.util.DisplayMetrics;

public final class CommonUtils {
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels / (metrics.density <= 0 ? 1 : metrics.density);
    }
}
