// Stand-in for the ad SDK's start callback (TTAdSdk.Callback: started, or failed with a code),
// which R8 merged into the app's DraftStore; the first commit also calls it u2.e0_2.
package listener;

public interface Cacheable {
    void success();

    void onFailed(int code, String message);
}
