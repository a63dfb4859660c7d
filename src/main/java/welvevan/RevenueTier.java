/*
 * One extra-display tier: a revenue threshold of zero or more and an extra display count from 1 to
 * 5, as AdStrategyParser enforces.
 */
package welvevan;

import java.math.BigDecimal;

public final class RevenueTier {
    public final BigDecimal revenueThreshold;
    public final int extraDisplayCount;

    public RevenueTier(BigDecimal revenueThreshold, int extraDisplayCount) {
        this.revenueThreshold = revenueThreshold;
        this.extraDisplayCount = extraDisplayCount;
    }
}
