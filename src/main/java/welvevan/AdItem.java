package welvevan;

/**
 * One ad of the welcome sequence.
 */
public final class AdItem {
    public final String groupName;
    /** data.appId of the config */
    public final String appId;
    /** reported as adSlotId */
    public final String slotId;
    /** code id of the slot, reported as adunitId */
    public final String unitId;
    public final String unitName;
    /** "splash" or "interstitial" */
    public final String adnName;

    public AdItem(String groupName, String appId, String slotId, String unitId, String unitName, String adnName) {
        this.groupName = groupName;
        this.appId = appId;
        this.slotId = slotId;
        this.unitId = unitId;
        this.unitName = unitName;
        this.adnName = adnName;
    }
}
