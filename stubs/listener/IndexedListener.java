// Stand-in for GroMore's GDT adapter video listener (the SDK's merged listener class, built with
// its owner and kind); it ignores the video events.
package listener;

import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.comm.util.AdError;

public final class IndexedListener implements NativeADMediaListener {
    public final Object owner;
    public final int kind;

    public IndexedListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    public void onVideoInit() {}
    public void onVideoLoading() {}
    public void onVideoReady() {}
    public void onVideoLoaded(int duration) {}
    public void onVideoStart() {}
    public void onVideoPause() {}
    public void onVideoResume() {}
    public void onVideoCompleted() {}
    public void onVideoError(AdError error) {}
    public void onVideoClicked() {}
    public void onVideoStop() {}
}
