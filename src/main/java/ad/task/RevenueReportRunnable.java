/*
 * Runs one of two deferred jobs chosen by kind. Kind 0 has a loader load an ad slot for a context
 * and then traces that context. Any other kind builds a revenue record from an ad item and an ecpm
 * pair, adds the ip and oaid saved in the ad_config preferences when they are present, stamps the
 * record with the current time and sends it. Any Throwable along the way is logged and dropped.
 */
package ad.task;

import android.content.Context;
import android.util.Log;

import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet;
import com.dorrato.dgncamera.activity.WelcomeActivity;

import welvevan.AdItem;
import welvevan.EcpmPair;
import ads.util.AdRevenueRecord;
import ads.util.AdRevenueReporter;

public final class RevenueReportRunnable implements Runnable {

    public final int kind;
    public final Object owner;
    public final Object slot;
    public final Object data;

    public RevenueReportRunnable(int kind, Object owner, Object slot, Object data) {
        this.kind = kind;
        this.owner = owner;
        this.slot = slot;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                GdtAdLoader loader = (GdtAdLoader) owner;
                Context context = (Context) slot;
                loader.loadAd(context, (MediationAdSlotValueSet) data);
                TaskTracer.trace(context, RevenueReportRunnable.class.getName());
                break;
            default:
                EcpmPair pair = (EcpmPair) data;
                WelcomeActivity welcome = (WelcomeActivity) owner;

                try {
                    AdRevenueRecord record = new AdRevenueRecord();
                    AdItem item = (AdItem) slot;
                    record.adSlotId = item.slotId;
                    record.adunitId = item.unitId;
                    // The unit title is built from unitName and adnName.
                    record.adunitName = AdRevenueReporter.buildAdTitle(item.unitName, item.adnName);
                    // Both values come from the same private preferences file; a missing key gives
                    // null and leaves the record's field at its default.
                    String deviceIp = welcome.getSharedPreferences("ad_config", Context.MODE_PRIVATE).getString("ip", null);
                    String deviceOaid = welcome.getSharedPreferences("ad_config", Context.MODE_PRIVATE).getString("oaid", null);
                    if (deviceIp != null) {
                        record.ip = deviceIp;
                    }
                    if (deviceOaid != null) {
                        record.oaid = deviceOaid;
                    }
                    record.revenue = pair.revenue;
                    // The timestamp is the epoch millisecond count written as a decimal string.
                    record.timestamp = String.valueOf(System.currentTimeMillis());
                    record.ecpm = pair.ecpm;
                    AdRevenueReporter.sendAdRevenueRecord(record);
                } catch (Throwable e) {
                    Log.w("jdoe", "welcome ad revenue report exception", e);
                }
        }
    }

}
