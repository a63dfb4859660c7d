/*
 * Holds a sequence step's id, ad type and delay together with the key, id and name of its slot,
 * all fixed once built.
 */
package welvevan;

/**
 * One entry of a strategy's adSequence, joined with its slot.
 */
public final class AdStep {
    public final String stepId;
    public final String adType;
    /** delayAfterPreviousSeconds */
    public final int intervalSeconds;
    public final String slotKey;
    public final String slotId;
    public final String slotName;

    /**
     * Each argument is stored as given, with no checks, so null strings stay null.
     */
    public AdStep(String stepId, String adType, int intervalSeconds, String slotKey, String slotId, String slotName) {
        this.stepId = stepId;
        this.adType = adType;
        this.intervalSeconds = intervalSeconds;
        this.slotKey = slotKey;
        this.slotId = slotId;
        this.slotName = slotName;
    }
}
