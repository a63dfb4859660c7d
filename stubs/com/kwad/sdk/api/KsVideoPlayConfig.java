// Stand-in for the Kuaishou ad SDK's video play config (KsVideoPlayConfig and its Builder).
package com.kwad.sdk.api;

public class KsVideoPlayConfig {
    public boolean soundEnable;

    public static class Builder {
        final KsVideoPlayConfig config = new KsVideoPlayConfig();

        public Builder videoSoundEnable(boolean enable) {
            config.soundEnable = enable;
            return this;
        }

        public KsVideoPlayConfig build() {
            return config;
        }
    }
}
