// Stand-in for the CSJ SDK's feed load listener (TTAdNative.FeedAdListener: error, or the loaded
// ads).
package u2;

import java.util.List;

public interface y_2 {
    void onFailed(int code, String message);

    void onFeedAdLoad(List ads);
}
