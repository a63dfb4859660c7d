// Stand-in for the GDT SDK's banner ad view (UnifiedBannerView).
package com.qq.e.ads.banner2;

import java.util.Map;

public class UnifiedBannerView {
    public boolean isValid() {
        return false;
    }

    public Map<String, Object> getExtraInfo() {
        return null;
    }

    public void sendWinNotification(int price) {
    }

    public void destroy() {
    }
}
