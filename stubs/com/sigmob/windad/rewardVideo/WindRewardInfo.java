// Stand-in for the Sigmob SDK's reward info (WindRewardInfo); no member is called.
package com.sigmob.windad.rewardVideo;

public class WindRewardInfo {
}
