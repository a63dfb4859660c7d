// Stand-in for GroMore's adapter loader fallback (useOriginLoader: load with the adapter built
// into the app instead of a plugin).
package ads.loader;

public class AdLoader {
    public void useOriginLoader() {
    }
}
