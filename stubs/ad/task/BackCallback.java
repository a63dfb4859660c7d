// Stand-in for GroMore's GDT banner adapter (GdtBannerLoader: the GDT banner view, its price).
package ad.task;

import com.qq.e.ads.banner2.UnifiedBannerView;

public class BackCallback {
    public UnifiedBannerView bannerView;

    public double getCpm() {
        return 0;
    }
}
