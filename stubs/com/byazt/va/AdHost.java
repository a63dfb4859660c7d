// Stand-in for the CSJ SDK's full-screen video (interstitial) ad (TTFullScreenVideoAd); the first commit
// also calls it n_2 and ad.core.MediationAd. Showing covers the activity with the plain "AD" box
// and fires onAdShow; a tap, or the end of a 5 s countdown, removes it and fires onAdClose.
package com.byazt.va;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import ad.mediation.MediationManager;
import adconst.ShowScene;
import adevents.AdListener;
import adsdk.AdStandIn;

public class AdHost {
    final MediationManager manager = new MediationManager();
    AdListener listener;
    View box;

    public MediationManager getMediationManager() {
        return manager;
    }

    public void setFullScreenVideoAdInteractionListener(AdListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity, ShowScene scene, String sceneName) {
        box = AdStandIn.box(activity);
        box.setClickable(true);
        box.setOnClickListener(v -> close());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(box, -1, -1);
        if (listener != null) listener.onAdShow();
        AdStandIn.main().postDelayed(this::close, 5000);
    }

    void close() {
        if (box == null) return;
        if (box.getParent() instanceof ViewGroup) ((ViewGroup) box.getParent()).removeView(box);
        box = null;
        if (listener != null) listener.onAdClose();
    }
}
