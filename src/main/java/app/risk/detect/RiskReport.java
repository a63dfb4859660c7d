/*
 * Holds an immutable snapshot of two risk sets and a flagged bit, with equality over all three.
 */
package app.risk.detect;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public final class RiskReport {

    public final Set<RiskFlag> primaryRisks;
    public final Set<RiskFlag> secondaryRisks;
    public final boolean flagged;

    public RiskReport(Set<RiskFlag> primaryRisks, Set<RiskFlag> secondaryRisks, boolean flagged) {
        // Null or empty input becomes the empty set, because EnumSet.copyOf rejects an empty
        // non-EnumSet collection. Otherwise the set is copied, so later changes by the caller do
        // not reach the report.
        this.primaryRisks = primaryRisks == null || primaryRisks.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(primaryRisks));
        this.secondaryRisks = secondaryRisks == null || secondaryRisks.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(secondaryRisks));
        this.flagged = flagged;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RiskReport)) {
            return false;
        }
        RiskReport that = (RiskReport) obj;
        return this.flagged == that.flagged && this.primaryRisks.equals(that.primaryRisks) && this.secondaryRisks.equals(that.secondaryRisks);
    }

    public int hashCode() {
        // Mixes the same three fields that equals compares. Example: two empty sets with flagged
        // true give (31*0 + 0)*31 + 1 = 1.
        return (((31 * this.primaryRisks.hashCode()) + this.secondaryRisks.hashCode()) * 31) + (this.flagged ? 1 : 0);
    }
}
