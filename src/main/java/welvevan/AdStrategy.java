package welvevan;

import java.util.ArrayList;

/**
 * The strategy AdStrategyParser picked for one page trigger: its ad sequence, how often it loops
 * and the extra ads unlocked by revenue tiers.
 */
public final class AdStrategy {
    public final String configVersion;
    public final String strategyId;
    /** data.appId of the config; ads of another appId are not shown. */
    public final String appId;
    /** frequency.pageLifecycleMaxRun */
    public final int loopCount;
    /** frequency.minIntervalSeconds, the pause between loops */
    public final int intervalSeconds;
    /** interstitialDisplayMode "after_close" */
    public final boolean afterClose;
    /** AdStep list */
    public final ArrayList steps;
    /** AdGroupConfig list from revenueExtraDisplayRules */
    public final ArrayList extraConfigs;
    public String appKey;

    public AdStrategy(String configVersion, String strategyId, String appId, int loopCount,
                      int intervalSeconds, boolean afterClose, ArrayList steps, ArrayList extraConfigs) {
        this.configVersion = configVersion;
        this.strategyId = strategyId;
        this.appId = appId;
        this.loopCount = loopCount;
        this.intervalSeconds = intervalSeconds;
        this.afterClose = afterClose;
        this.steps = steps;
        this.extraConfigs = extraConfigs;
    }
}
