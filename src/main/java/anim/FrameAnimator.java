package anim;

import android.graphics.drawable.Animatable;

/**
 * Plays and pauses an animated drawable (a decoded GIF); running says whether it was last started.
 */
public final class FrameAnimator {
    public final Animatable drawable;
    public boolean running;

    public FrameAnimator(Animatable drawable) {
        this.drawable = drawable;
    }

    public void start() {
        drawable.start();
        running = true;
    }

    public void stop() {
        drawable.stop();
        running = false;
    }
}
