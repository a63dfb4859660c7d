package ad.task;

import java.util.Map;
import java.util.TreeMap;

import app.ads.AdSdkHolder;

/**
 * Signature of a revenue record: MD5 (lower-case hex) of its fields as "key=value" pairs sorted by
 * key and joined with "&".
 */
public final class DigestUtil {

    public static String sign(Map<String, Object> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(fields).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return AdSdkHolder.md5(text.toString());
    }
}
