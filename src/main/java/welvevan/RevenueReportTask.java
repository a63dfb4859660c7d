/*
 * Builds one AdRevenueRecord from the constructor values and the plan's revenue and eCPM, adds ip
 * and oaid when they are stored, stamps the current time in milliseconds, and sends the record
 * through AdRevenueReporter.
 */
package welvevan;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import ads.util.AdRevenueRecord;
import ads.util.AdRevenueReporter;

public final class RevenueReportTask implements Runnable {
    /**
     * Stored as record.adSlotId; AdDispatcher.requestAd passes the strategy's appId here.
     */
    public final String pageKey;
    public final String buttonKey;
    public final String strategyKey;
    public final Activity activity;
    public final EcpmPair plan;

    public RevenueReportTask(String pageKey, String buttonKey, String strategyKey, Activity activity, EcpmPair plan) {
        this.pageKey = pageKey;
        this.buttonKey = buttonKey;
        this.strategyKey = strategyKey;
        this.activity = activity;
        this.plan = plan;
    }

    @Override
    public void run() {
        EcpmPair plan = this.plan;
        Context context = this.activity;
        try {
            AdRevenueRecord record = new AdRevenueRecord();
            record.adSlotId = this.pageKey;
            record.adunitId = this.buttonKey;
            record.adunitName = this.strategyKey;
            // Both values are read from the ad_config preferences in mode 0; a missing key leaves
            // the record's own default in place.
            String ip = context.getSharedPreferences("ad_config", 0).getString("ip", null);
            String oaid = context.getSharedPreferences("ad_config", 0).getString("oaid", null);
            if (ip != null) {
                record.ip = ip;
            }
            if (oaid != null) {
                record.oaid = oaid;
            }
            record.revenue = plan.revenue;
            record.timestamp = String.valueOf(System.currentTimeMillis());
            record.ecpm = plan.ecpm;
            AdRevenueReporter.sendAdRevenueRecord(record);
        } catch (Throwable throwable) {
            Log.w("jdoe", "dynamic interstitial revenue report exception", throwable);
        }
    }
}
