/*
 * Runs one of two deferred ad jobs chosen by kind, casting the three untyped fields to whatever
 * that job expects. Kind 0 has a loader load a slot for an activity and then traces that activity.
 * Any other kind turns a placement's steps into a waterfall and hands it to the dispatcher's
 * static show method. Each kind must be paired with matching field types, or the casts throw
 * ClassCastException.
 */
package ad.task;

import android.app.Activity;

import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet;

import java.util.ArrayList;

import welvevan.AdDispatcher;
import welvevan.AdStep;
import welvevan.AdStrategy;
import welvevan.AdWaterfall;

public final class AdLoadRunnable implements Runnable {

    public final int kind;
    public final Object owner;
    public final Object slot;
    public final Object tag;

    public AdLoadRunnable(int kind, Object owner, Object slot, Object tag) {
        this.kind = kind;
        this.owner = owner;
        this.slot = slot;
        this.tag = tag;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ActivityAdLoader loader = (ActivityAdLoader) owner;
                MediationAdSlotValueSet slotValues = (MediationAdSlotValueSet) slot;
                Activity activity = (Activity) tag;
                loader.load(slotValues, activity);
                // The trace is recorded only after load returns, so a load that throws skips it.
                TaskTracer.trace(activity, AdLoadRunnable.class.getName());
                break;
            default:
                AdDispatcher dispatcher = (AdDispatcher) owner;
                AdStrategy placement = (AdStrategy) slot;
                ArrayList units = new ArrayList();
                ArrayList entries = placement.steps;
                int index = 0;

                // Each step's ad type is collected in placement order, so steps [a, b] give
                // [a.adType, b.adType]. An empty placement gives an empty waterfall.
                for (int count = entries.size(); index < count; ++index) {
                    Object entry = entries.get(index);
                    units.add(((AdStep) entry).adType);
                }

                AdDispatcher target = dispatcher;
                AdStrategy targetPlacement = placement;
                // The waterfall pairs the placement's extraConfigs with the ad types collected
                // above.
                AdWaterfall waterfall = new AdWaterfall(placement.extraConfigs, units);
                String tagName = (String) tag;
                AdDispatcher.showWhenReady(target, targetPlacement, waterfall, tagName, 0);
        }
    }
}
