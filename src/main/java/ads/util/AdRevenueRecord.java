/*
 * Holds one ad revenue event as public fields and turns it into either a JSONObject or a HashMap
 * with the same keys and string values. The reporter signs the map and sends the JSON, so both
 * methods must emit the same keys and formatting or the signature will not describe the body.
 */
package ads.util;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告收益记录实体
 */
public final class AdRevenueRecord {
    public String adSlotId;     // 广告位 id
    public String adunitId;     // 广告单元 id
    public String adunitName;   // 广告单元名称
    public String channel;      // 广告渠道 channel
    public String ip;           // IP
    public String oaid;         // OAID
    public BigDecimal ecpm;     // 千次收益 BigDecimal
    public BigDecimal revenue;  // 收益 BigDecimal
    public String timestamp;    // 时间戳

    /**
     * Null fields are left out rather than written as JSON null, except revenue, which is always
     * present; e.g. revenue 1E+3 is sent as "1000" because toPlainString never uses exponent
     * notation.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (adSlotId != null) json.put("adSlotId", adSlotId);
        if (adunitId != null) json.put("adunitId", adunitId);
        if (adunitName != null) json.put("adunitName", adunitName);
        if (channel != null) json.put("channel", channel);
        if (ip != null) json.put("ip", ip);
        if (oaid != null) json.put("oaid", oaid);
        if (ecpm != null) json.put("ecpm", ecpm.toPlainString());
        json.put("revenue", revenue != null ? revenue.toPlainString() : "0");
        if (timestamp != null) json.put("timestamp", timestamp);
        
        return json;
    }

    /**
     * Mirrors toJson key for key, including the "0" default for a null revenue, so change both
     * together.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        if (adSlotId != null) map.put("adSlotId", adSlotId);
        if (adunitId != null) map.put("adunitId", adunitId);
        if (adunitName != null) map.put("adunitName", adunitName);
        if (channel != null) map.put("channel", channel);
        if (ip != null) map.put("ip", ip);
        if (oaid != null) map.put("oaid", oaid);
        if (ecpm != null) map.put("ecpm", ecpm.toPlainString());
        map.put("revenue", revenue != null ? revenue.toPlainString() : "0");
        if (timestamp != null) map.put("timestamp", timestamp);
        return map;
    }
}
