// Stand-in for the CSJ SDK's ad request (AdSlot, built by AdSlot.Builder); the first commit also calls it
// u2.b_2. Only codeId is read by the stand-in loader.
package adsdk;

import extras.AdLoadExtra;

public final class AdRequest {
    public String codeId;
    public int adCount;
    public boolean allowDownload;
    public boolean mute;
    public int widthPixels;
    public int heightPixels;
    public float widthDp;
    public float heightDp;
    public Object extraData;
    public String userId;
    public int adType;
    public int flags;
    public boolean autoPlay;
    public Object placement;
    public int retryCount;
    public Object contextData;
    public Object bidToken;
    public Object slotType;
    public Object scene;
    public Object adSize;
    public Object extraParams;
    public AdLoadType loadType;
    public Object rewardName;
    public int waitMillis;
    public AdLoadExtra extraConfig;
}
