/*
 * Forwards four network events (available, lost, capabilities changed, link properties changed) to
 * refreshRisks and ignores the arguments, because refreshRisks re-reads the active network itself.
 * These callbacks may arrive off the main thread, and refreshRisks deals with that by posting its
 * result.
 */
package app.risk.detect;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
        public final AdEnvRiskDetector detector;

        public NetworkChangeCallback(AdEnvRiskDetector detector) {
            this.detector = detector;
        }

        @Override
        public void onAvailable(Network network) {
            detector.refreshRisks();
        }

        @Override
        public void onLost(Network network) {
            detector.refreshRisks();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            detector.refreshRisks();
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            detector.refreshRisks();
        }
    }
