// Stand-in for a Sigmob SDK internal ad class (obfuscated "ad") and its extra-data callback a_2.
package com.sigmob.sdk.base.common;

public class ad {
    public interface a_2 {
        void onAddExtra(Object extra);
    }
}
