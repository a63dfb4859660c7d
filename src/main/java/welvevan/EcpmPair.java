/*
 * Immutable pair of a parsed eCPM and the revenue that InterstitialShowTask derives from it.
 */
package welvevan;

import java.math.BigDecimal;

public final class EcpmPair {

    public final BigDecimal ecpm;
    public final BigDecimal revenue;

    public EcpmPair(BigDecimal ecpm, BigDecimal revenue) {
        this.ecpm = ecpm;
        this.revenue = revenue;
    }
}
