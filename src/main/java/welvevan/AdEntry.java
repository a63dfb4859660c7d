package welvevan;

/**
 * One extra ad of a waterfall: ad type, slot key, code id and slot name.
 */
public final class AdEntry {
    public final String type;
    public final String pageKey;
    public final String adCode;
    public final String slotKey;

    public AdEntry(String type, String pageKey, String adCode, String slotKey) {
        this.type = type;
        this.pageKey = pageKey;
        this.adCode = adCode;
        this.slotKey = slotKey;
    }
}
