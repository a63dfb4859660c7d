// Stand-in for the GDT SDK's data of an express ad (AdData).
package com.qq.e.comm.pi;

import java.util.Map;

public interface AdData {
    int getAdPatternType();

    String getTitle();

    String getDesc();

    Map<String, Object> getExtraInfo();

    int getVideoDuration();

    String getECPMLevel();

    int getECPM();
}
