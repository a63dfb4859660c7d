/*
 * Builds one revenue record, sends it through AdRevenueReporter, then reads the server's list of
 * received reports and checks the last one carrying the record's adunitId. It covers the built
 * title, the channel the app adds, the revenue scale and a sign equal to DigestUtil.sign over the
 * record's map.
 */
package ads.util;

import static org.junit.Assert.assertEquals;

import com.dorrato.dgncamera.StandInServer;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ad.task.DigestUtil;

/** Revenue report: one signed POST per record, received by the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AdRevenueReporterTest {

    @Test
    public void recordIsSignedAndPosted() throws Exception {
        StandInServer.ensureRunning();
        AdRevenueRecord record = new AdRevenueRecord();
        record.adSlotId = "5001121";
        record.adunitId = "887000099";
        record.adunitName = AdRevenueReporter.buildAdTitle("测试位", "interstitial");
        record.ecpm = new BigDecimal("1234.5");
        // Revenue is ecpm moved five places left: 1234.5 becomes 0.012345, the string asserted
        // below.
        record.revenue = record.ecpm.movePointLeft(5);
        record.ip = "127.0.0.1";
        AdRevenueReporter.sendAdRevenueRecord(record);

        JSONArray reports = new JSONArray(StandInServer.get("reports"));
        JSONObject last = null;
        // Scans every report and keeps the last match, so reports left from earlier runs on an
        // already running server do not decide the result.
        for (int i = 0; i < reports.length(); i++) {
            if ("887000099".equals(reports.getJSONObject(i).optString("adunitId"))) last = reports.getJSONObject(i);
        }
        assertEquals("测试位插屏", last.getString("adunitName"));
        assertEquals("huawei", last.getString("channel"));
        assertEquals("0.012345", last.getString("revenue"));
        assertEquals(DigestUtil.sign(record.toMap()), last.getString("sign"));
    }
}
