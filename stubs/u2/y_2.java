// Stand-in for the CSJ SDK's feed load listener (TTAdNative.FeedAdListener: error, or the loaded
// ads). The listener the app passes implements only the error half, so the loaded half does
// nothing unless it is overridden.
package u2;

import java.util.List;

public interface y_2 {
    void onFailed(int code, String message);

    default void onFeedAdLoad(List ads) {
    }
}
