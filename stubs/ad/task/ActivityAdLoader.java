// Stand-in for GroMore's activity-bound ad adapter loader (load with slot settings and activity).
package ad.task;

import android.app.Activity;

import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet;

public class ActivityAdLoader {
    public void load(MediationAdSlotValueSet slot, Activity activity) {
    }
}
