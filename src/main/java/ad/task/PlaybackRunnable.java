package ad.task;

import com.dorrato.dgncamera.activity.WelcomeActivity;

import welvevan.AlbumSnapshot;
import welvevan.DynamicInterstitialListener;
import welvevan.LoadTask;
import welvevan.WelcomeInterstitialListener;
import welvevan.WelcomeStepTask;

/**
 * Kind 1: the home watermark clock, every second. Kind 3: next step of a page-ad loop. 4: a page interstitial failed to load, the flow goes on.
 * 5: reruns the welcome step once the SDK started. 6: a welcome interstitial failed, the sequence
 * goes on. 7: the welcome page goes home once the sequence is finished and no interstitial is open.
 */
public final class PlaybackRunnable implements Runnable {
    public final Object owner;
    public final int kind;

    public PlaybackRunnable(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1: {
                // Watermark clock: refresh the card time, then again in a second.
                com.dorrato.dgncamera.home.HomeActivity activity = (com.dorrato.dgncamera.home.HomeActivity) owner;
                activity.refreshWatermark();
                activity.watermarkClock.postDelayed(this, 1000);
                break;
            }
            case 2: {
                // Work detail: the play button follows the GIF animator.
                com.dorrato.dgncamera.home.WorkDetailActivity activity = (com.dorrato.dgncamera.home.WorkDetailActivity) owner;
                activity.play.setText(activity.animation != null && activity.animation.running ? "暂停" : "播放");
                break;
            }
            case 3: {
                LoadTask task = (LoadTask) owner;
                task.manager.loadStep(task.strategy, task.callback, task.scene, task.maxRuns, task.retryCount + 1);
                break;
            }
            case 4: {
                DynamicInterstitialListener listener = (DynamicInterstitialListener) owner;
                if (!listener.failed) {
                    listener.failed = true;
                    listener.loaded = true;
                    listener.onDone.run();
                }
                break;
            }
            case 5:
                ((WelcomeStepTask) owner).run();
                break;
            case 6: {
                WelcomeInterstitialListener listener = (WelcomeInterstitialListener) owner;
                if (!listener.done) {
                    listener.done = true;
                    listener.loader.load(null);
                }
                break;
            }
            case 7: {
                AlbumSnapshot session = (AlbumSnapshot) owner;
                WelcomeActivity activity = session.owner;
                if (session.finished && WelcomeActivity.getActiveWelcomeInterstitials(activity) <= 0) {
                    WelcomeActivity.clearAdSequenceRunning(activity);
                    WelcomeActivity.goToCalculatorForActivity(activity);
                }
                break;
            }
            default:
                break;
        }
    }
}
