// Stand-in for a Sigmob SDK internal reward callback type (obfuscated l_2); no member is called.
package com.sigmob.sdk.videoAd;

public interface l_2 {
}
