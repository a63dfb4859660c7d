// Stand-in for the CSJ SDK's full-screen video ad listener
// (TTFullScreenVideoAd.FullScreenVideoAdInteractionListener).
package adevents;

public interface AdListener {
    void onAdShow();

    void onAdClick();

    void onAdClose();

    void onVideoComplete();

    void onSkippedVideo();
}
