// Stand-in for the CSJ SDK's splash ad (CSJSplashAd); the first commit also calls it MediationWrapper.
// Showing puts the plain "AD" box in the container and fires onShow; a tap, or the end of a 5 s
// countdown, fires onClose.
package com.byazt.va;

import android.view.View;
import android.view.ViewGroup;

import ad.mediation.MediationManager;
import adsdk.AdStandIn;
import adsdk.SplashInteractionListener;
import download.DownloadStatusListener;

public class tc {
    final MediationManager manager = new MediationManager();
    SplashInteractionListener listener;
    boolean closed;

    public void setSplashAdListener(SplashInteractionListener listener) {
        this.listener = listener;
    }

    public int getInteractionType() {
        return 0;
    }

    public void setDownloadListener(DownloadStatusListener listener) {
    }

    public void showSplashView(ViewGroup container) {
        View box = AdStandIn.box(container.getContext());
        container.addView(box, -1, -1);
        box.setOnClickListener(v -> {
            if (listener != null) listener.onClick();
            close(1);
        });
        if (listener != null) listener.onShow(this);
        AdStandIn.main().postDelayed(() -> close(2), 5000);
    }

    void close(int closeType) {
        if (closed) return;
        closed = true;
        if (listener != null) listener.onClose(closeType);
    }

    public MediationManager getMediationManager() {
        return manager;
    }
}
