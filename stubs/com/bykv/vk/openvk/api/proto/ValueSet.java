// Stand-in for the ad SDK's key/value bundle (CSJ com.bykv.vk.openvk.api.proto.ValueSet).
package com.bykv.vk.openvk.api.proto;

public interface ValueSet {
    boolean isEmpty();
}
