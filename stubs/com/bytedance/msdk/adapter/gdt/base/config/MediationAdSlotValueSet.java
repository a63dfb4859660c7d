// Stand-in for GroMore's adapter-side slot settings (MediationAdSlotValueSet).
package com.bytedance.msdk.adapter.gdt.base.config;

import java.util.Map;

public interface MediationAdSlotValueSet {
    boolean isExpress();

    float getExpressWidth();

    String getADNId();

    int getGdtMaxVideoDuration();

    int getGdtMinVideoDuration();

    Object getGdtVideoOption();

    Object getGdtNativeLogoParams();

    int getAdCount();

    Map<String, Object> getExtraObject();
}
