/*
 * Continues the welcome screen's extra ad steps at the next index. load() calls
 * WelcomeActivity.runWelcomeExtraStepForActivity with index + 1, the same listener chain,
 * waterfall and ad list, and the callback given to load, or the stored fallback when that is null.
 */
package welvevan;

import com.dorrato.dgncamera.activity.WelcomeActivity;

import java.util.List;

public final class WelcomeNextStep implements InterstitialLoader {
    public final WelcomeActivity welcomeActivity;
    public final MediationGroup listenerChain;
    public final AdWaterfall plan;
    public final List adList;
    public final int index;
    public final InterstitialCallback fallback;

    public WelcomeNextStep(WelcomeActivity welcomeActivity, MediationGroup listenerChain, AdWaterfall plan, List adList, int index, InterstitialCallback fallback) {
        this.welcomeActivity = welcomeActivity;
        this.listenerChain = listenerChain;
        this.plan = plan;
        this.adList = adList;
        this.index = index;
        this.fallback = fallback;
    }

    @Override
    public void load(InterstitialCallback next) {
        // A step built with index 2 resumes the sequence at index 3.
        int nextIndex = this.index + 1;
        InterstitialCallback ctx = next != null ? next : this.fallback;
        WelcomeActivity.runWelcomeExtraStepForActivity(this.welcomeActivity, this.listenerChain, this.plan, this.adList, nextIndex, ctx);
    }
}
