// Stand-in for the Sigmob SDK's rewarded video ad (WindRewardVideoAd) and its internal reward
// notification i(...), reached only from a merged lambda kind the app never builds.
package com.sigmob.windad.rewardVideo;

import com.sigmob.sdk.videoAd.l_2;

public class WindRewardVideoAd {
    public static void i(l_2 callback, WindRewardInfo info, WindRewardVideoAd ad, String placementId) {
    }
}
