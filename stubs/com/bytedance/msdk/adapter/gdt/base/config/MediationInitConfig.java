// Stand-in for GroMore's adapter init settings (MediationInitConfig); no member is called.
package com.bytedance.msdk.adapter.gdt.base.config;

public interface MediationInitConfig {
}
