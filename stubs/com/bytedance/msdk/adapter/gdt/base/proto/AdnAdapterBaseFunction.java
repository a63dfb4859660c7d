// Stand-in for GroMore's adapter bridge function type (AdnAdapterBaseFunction); no member is called.
package com.bytedance.msdk.adapter.gdt.base.proto;

public interface AdnAdapterBaseFunction {
}
