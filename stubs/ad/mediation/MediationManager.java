// Stand-in for GroMore's per-ad mediation managers (MediationSplashManager,
// MediationFullScreenManager, MediationNativeManager), reached through getMediationManager().
package ad.mediation;

public final class MediationManager {
    public EcpmInfo getShowEcpm() {
        return new EcpmInfo();
    }

    public void destroy() {
    }
}
