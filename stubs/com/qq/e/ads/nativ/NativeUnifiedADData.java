// Stand-in for the GDT SDK's self-rendered ad (NativeUnifiedADData).
package com.qq.e.ads.nativ;

import java.util.List;
import java.util.Map;

public interface NativeUnifiedADData {
    NativeUnifiedADAppMiitInfo getAppMiitInfo();

    String getTitle();

    String getDesc();

    String getCTAText();

    String getIconUrl();

    String getImgUrl();

    int getPictureWidth();

    int getPictureHeight();

    List<String> getImgList();

    int getAppScore();

    Map<String, Object> getExtraInfo();

    int getAdPatternType();

    boolean isAppAd();

    boolean isWeChatCanvasAd();

    int getAppStatus();

    int getProgress();

    long getDownloadCount();

    double getAppPrice();

    int getVideoDuration();

    String getECPMLevel();

    String getButtonText();

    int getECPM();

    boolean isValid();

    void sendWinNotification(int price);

    void destroy();
}
