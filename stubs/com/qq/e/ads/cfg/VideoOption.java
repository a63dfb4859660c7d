// Stand-in for the GDT (Tencent) SDK's video options (VideoOption and its Builder).
package com.qq.e.ads.cfg;

public class VideoOption {
    public static class Builder {
        public VideoOption build() {
            return new VideoOption();
        }
    }
}
