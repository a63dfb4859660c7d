/*
 * Tracks ad groups for a waterfall: configs keyed by adType, a de-duplicated name order, and
 * per-name display counts derived from reported eCPM. updateEcpm keeps the highest eCPM seen per
 * group and sets that group's count from the highest revenue tier the eCPM reaches. expandToAds
 * then walks the order and emits that many AdEntry copies per group. Both methods are synchronized
 * on the instance, so counts are read and written under one lock.
 */
package welvevan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public final class AdWaterfall {
    public final HashMap<String, AdGroupConfig> groupsById;
    public final HashMap<String, Integer> countByName;
    public final HashMap<String, BigDecimal> ecpmByName;
    public final ArrayList<String> order;

    /**
     * Groups are keyed by adType, and a later duplicate replaces an earlier one. Order is
     * de-duplicated, keeping first positions. groups may be null, but order must not be.
     */
    public AdWaterfall(ArrayList<AdGroupConfig> groups, ArrayList<String> order) {
        this.groupsById = new HashMap<>();
        this.countByName = new HashMap<>();
        this.ecpmByName = new HashMap<>();
        this.order = new ArrayList<>();
        if (groups != null) {
            for (AdGroupConfig g : groups) groupsById.put(g.adType, g);
        }
        for (String name : order) {
            if (!this.order.contains(name)) this.order.add(name);
        }
    }

    public synchronized ArrayList<AdEntry> expandToAds() {
        ArrayList<AdEntry> result = new ArrayList<>();
        for (String name : order) {
            AdGroupConfig group = groupsById.get(name);
            // Names with no reported eCPM have no count, so they count as zero and are skipped.
            int count = countByName.containsKey(name) ? countByName.get(name) : 0;
            if (group == null || count <= 0) continue;
            for (int i = 0; i < count; i++) {
                result.add(new AdEntry(
                    group.adType,
                    group.slotKey,
                    group.slotId,
                    group.slotName));
            }
        }
        return result;
    }

    /** 记录更高的 ecpm，并按达到的最高门槛确定展示次数 */
    public synchronized void updateEcpm(String adSlotId, BigDecimal ecpm, boolean waterfallSource) {
        if (waterfallSource) return;
        AdGroupConfig group = groupsById.get(adSlotId);
        if (group == null || ecpm == null) return;
        BigDecimal previous = ecpmByName.get(adSlotId);
        // Only a strictly higher eCPM replaces the stored one; an equal or lower report changes
        // nothing.
        if (previous != null && ecpm.compareTo(previous) <= 0) return;
        ecpmByName.put(adSlotId, ecpm);
        int unlocked = 0;
        BigDecimal best = null;
        for (Object tier : group.tiers) {
            RevenueTier agent = (RevenueTier) tier;
            BigDecimal threshold = agent.revenueThreshold;
            // Picks the tier with the largest threshold the eCPM reaches. With tiers 1.0 giving 1
            // and 5.0 giving 3, an eCPM of 6 yields 3, and an eCPM of 0.5 reaches none and leaves
            // 0.
            if (ecpm.compareTo(threshold) >= 0
                && (best == null || threshold.compareTo(best) > 0)) {
                best = threshold;
                unlocked = agent.extraDisplayCount;
            }
        }
        countByName.put(adSlotId, unlocked);
    }

}
