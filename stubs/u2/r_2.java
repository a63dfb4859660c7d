// Stand-in for the CSJ SDK's express feed render listener (TTNativeExpressAd
// ExpressAdInteractionListener); no member of it is called.
package u2;

public interface r_2 {
}
