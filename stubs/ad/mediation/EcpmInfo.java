// Stand-in for GroMore's eCPM info of a shown ad (MediationAdEcpmInfo); the first commit also calls it
// e3.a_2. The eCPM is read from the "adstub.ecpm" setting (see adsdk.AdStandIn).
package ad.mediation;

import adsdk.AdStandIn;

public final class EcpmInfo {
    final String ecpm = AdStandIn.ecpm();

    public String getEcpm() {
        return ecpm;
    }
}
