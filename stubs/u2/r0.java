// Stand-in for the CSJ SDK's feed ad (TTFeedAd): its view is the plain "AD" box.
package u2;

import android.content.Context;
import android.view.View;

import ad.mediation.MediationManager;
import adsdk.AdStandIn;

public class r0 {
    final Context context;
    final MediationManager manager = new MediationManager();
    View view;

    public r0(Context context) {
        this.context = context;
    }

    public View getAdView() {
        if (view == null) view = AdStandIn.box(context);
        return view;
    }

    public MediationManager getMediationManager() {
        return manager;
    }

    public void destroy() {
        view = null;
    }
}
