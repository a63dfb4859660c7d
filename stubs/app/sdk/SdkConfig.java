// Stand-in for the CSJ SDK's config (TTAdConfig).
package app.sdk;

import java.util.Map;

public final class SdkConfig {
    public String appId;
    public String appName;
    public int initMode;
    public boolean allowShowPage;
    public Object customConfig;
    public Map<String, Object> extraData;
}
