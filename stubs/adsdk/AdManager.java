// Stand-in for the CSJ SDK's ad manager (TTAdManager.createAdNative).
package adsdk;

import android.content.Context;

public final class AdManager {
    static final AdManager INSTANCE = new AdManager();

    public AdNativeLoader createAdNative(Context context) {
        return new AdNativeLoader(context);
    }
}
