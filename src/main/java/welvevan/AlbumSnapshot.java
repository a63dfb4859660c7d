package welvevan;

import ad.task.PlaybackRunnable;

import com.dorrato.dgncamera.activity.WelcomeActivity;

/**
 * End of the welcome ad sequence. onResult marks the sequence finished; the page goes home as
 * soon as no welcome interstitial is still open (PlaybackRunnable kind 7, also run on each close).
 */
public final class AlbumSnapshot implements InterstitialCallback {
    public final WelcomeActivity owner;
    public boolean finished;

    public AlbumSnapshot(WelcomeActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(AlbumSnapshot result) {
        finished = true;
        WelcomeActivity.runOnMainForActivity(owner, new PlaybackRunnable(this, 7));
    }
}
