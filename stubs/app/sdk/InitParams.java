// Stand-in for the CSJ SDK's config builder (TTAdConfig.Builder).
package app.sdk;

import java.util.Map;

public final class InitParams {
    public String appId;
    public String appName;
    public boolean allowShowPage;
    public Object customConfig;
    public Map<String, Object> extraData;
}
