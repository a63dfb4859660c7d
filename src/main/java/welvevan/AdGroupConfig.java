package welvevan;

import java.util.ArrayList;

/**
 * An extra-display group of a strategy: the slot shown extra times and its RevenueTier list.
 */
public final class AdGroupConfig {
    public final String adType;
    public final String slotKey;
    public final String slotId;
    public final String slotName;
    public final ArrayList tiers;

    public AdGroupConfig(String adType, String slotKey, String slotId, String slotName, ArrayList tiers) {
        this.adType = adType;
        this.slotKey = slotKey;
        this.slotId = slotId;
        this.slotName = slotName;
        this.tiers = tiers;
    }
}
