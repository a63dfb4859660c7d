/*
 * Moves a waterfall on by one entry: when run, it asks the dispatcher to load the plan at the
 * entry after the stored index, passing plan, waterfall, ad list and trigger type through
 * unchanged.
 */
package welvevan;

import java.util.ArrayList;

/**
 * Runs the waterfall entry after index once the current one is done.
 */
public final class NextEntryTask implements Runnable {
    public final AdDispatcher dispatcher;
    public final AdStrategy plan;
    public final AdWaterfall waterfall;
    public final ArrayList ads;
    public final String triggerType;
    public final int index;

    public NextEntryTask(AdDispatcher dispatcher, AdStrategy plan, AdWaterfall waterfall, ArrayList ads, String triggerType, int index) {
        this.dispatcher = dispatcher;
        this.plan = plan;
        this.waterfall = waterfall;
        this.ads = ads;
        this.triggerType = triggerType;
        this.index = index;
    }

    @Override
    public void run() {
        // No bound is checked here, so a task built for the last entry still passes on the index
        // past it.
        dispatcher.loadPlanAt(plan, waterfall, ads, triggerType, index + 1);
    }
}
