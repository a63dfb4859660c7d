// Stand-in for GroMore's adapter initializer (initialize with the mediation init settings).
package ad.task;

import com.bytedance.msdk.adapter.gdt.base.config.MediationInitConfig;

public class SliderListener {
    public void initialize(MediationInitConfig config) {
    }
}
