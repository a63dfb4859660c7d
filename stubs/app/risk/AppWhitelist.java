// Stand-in for the Baidu SDK's trusted-app list (package pattern to signature digest); the list
// the SDK ships is not part of this project, so it is empty.
package app.risk;

import java.util.LinkedHashMap;

public final class AppWhitelist {
    public static final LinkedHashMap<String, String> whitelist = new LinkedHashMap<>();
}
