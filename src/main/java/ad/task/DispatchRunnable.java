package ad.task;

import android.util.Log;

import com.byazt.va.AdHost;
import com.dorrato.dgncamera.activity.WelcomeActivity;
import com.dorrato.dgncamera.home.WorkDraft;

import adconst.ShowScene;
import welvevan.WelcomeInterstitialListener;

/**
 * Kind 3: a welcome interstitial has loaded. On the main thread it gets a WorkDraft (mode 3) as
 * its show/close listener and is shown on the welcome page, unless the page is gone or the
 * listener already moved on.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object listener;
    public final Object host;

    public DispatchRunnable(int kind, Object listener, Object host) {
        this.kind = kind;
        this.listener = listener;
        this.host = host;
    }

    @Override
    public void run() {
        WelcomeInterstitialListener welcomeListener = (WelcomeInterstitialListener) listener;
        AdHost ad = (AdHost) host;
        WelcomeActivity activity = welcomeListener.welcomeActivity;
        if (welcomeListener.done || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        welcomeListener.done = true;
        ad.setFullScreenVideoAdInteractionListener(new WorkDraft(this, activity.welcomeSession));
        try {
            ad.showFullScreenVideoAd(activity, ShowScene.CUSTOMIZE_SCENES, "welcome_interstitial");
        } catch (RuntimeException e) {
            Log.w("jdoe", "welcome interstitial show exception", e);
            welcomeListener.loader.load(null);
        }
    }
}
