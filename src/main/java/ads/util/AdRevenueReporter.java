/*
 * Fills in defaults on an ad revenue record, signs its map form and posts its JSON form with the
 * signature to the server, logging rather than throwing on each handled failure.
 * sendAdRevenueRecord builds the payload and hands it to CommonDotException, which makes a
 * blocking HTTP call on the caller's thread through one shared OkHttp client. buildAdTitle is a
 * separate helper that derives a title from an app name and an ad type.
 */
package ads.util;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import ad.task.DigestUtil;
import app.util.AdUtil;
import com.dorrato.dgncamera.R;

/**
 * 广告收益上报工具
 * 负责将广告收益数据上报到服务器
 */
public abstract class AdRevenueReporter {

    /**
     * Shared by every report so connections are reused; callTimeout bounds the whole call, from
     * connect through reading the body, to 5 seconds.
     */
    public static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .callTimeout(5, TimeUnit.SECONDS)
            .build();

    public static final MediaType jsonMediaType =
            MediaType.parse("application/json; charset=utf-8");

    /**
     * 发送广告收益记录到服务器
     * 该方法会自动生成签名并发送数据
     */
    public static void sendAdRevenueRecord(AdRevenueRecord record) {
        // The record is changed in place: timestamp and channel are set before toMap so the
        // signature covers them, and any channel the caller set is overwritten.
        try {
            // 1. 确保时间戳存在
            if (record.timestamp == null) {
                record.timestamp = String.valueOf(System.currentTimeMillis());
            }
            // 设置渠道为 huawei
            record.channel = "huawei";

            // 2. 生成签名
            HashMap<String, Object> map = record.toMap();
            // The signature is computed over the map before any sign entry exists and is then
            // added only to the JSON body.
            String sign = DigestUtil.sign(map);

            // 3. 构建最终的 JSON 对象 (包含 sign)
            JSONObject jsonRecord = record.toJson();
            jsonRecord.put("sign", sign);

            Log.i("jdoe", "sendAdRevenueRecord payload -: " + jsonRecord.toString());

            // 4. 发送请求
            AdRevenueReporter.CommonDotException(jsonRecord);

        } catch (JSONException e) {
            Log.w("jdoe", "sendAdRevenueRecord build payload error", e);
        }
    }

    /**
     * Build the ad title from the app name and ad type.
     */
    public static String buildAdTitle(String appName, String adType) {
        // A null or blank name falls back to the default name, and a suffix is added only when not
        // already present, e.g. "相机" with "splash" gives "相机开屏", while any other adType returns
        // the trimmed name unchanged.
        String base = (appName == null) ? "" : appName.trim();
        if (base.isEmpty()) {
            base = "多功能相机";
        }
        if ("splash".equals(adType)) {
            if (!base.contains("开屏")) {
                base = base + "开屏";
            }
            return base;
        }
        if ("interstitial".equals(adType)) {
            if (!base.contains("插屏")) {
                base = base + "插屏";
            }
            return base;
        }
        return base;
    }

    /**
     * 内部发送逻辑
     */
    private static void CommonDotException(JSONObject requestBody) {
        // The server is set in one place, R.string.server_base_url.
        final String requestUrl = AdUtil.getAppContext().getString(R.string.server_base_url)
                + "calculator/api/v1/adrevenuerecord";

        RequestBody body = RequestBody.create(jsonMediaType, requestBody.toString());

        Request request = new Request.Builder()
                .url(requestUrl)
                .post(body)
                .build();

        // execute blocks until a response arrives or the timeout expires; try-with-resources
        // closes the response and its body on every path.
        try (Response response = httpClient.newCall(request).execute()) {
            if (response == null || !response.isSuccessful()) {
                Log.w("jdoe", "sendAdRevenueRecord unexpected response: "
                        + (response == null ? "null" : response.code()));
                return;
            }

            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                Log.w("jdoe", "sendAdRevenueRecord empty response body");
                return;
            }

            String responseData = responseBody.string();
            if (responseData != null) {
                responseData = responseData.trim();
            }
            Log.i("jdoe", "sendAdRevenueRecord 服务器返回参数: " + responseData);
            if (responseData == null) {
                return;
            }

            // 仅校验返回内容是否为合法 JSON
            try {
                // The parsed object is discarded, so a non-JSON reply is only logged and changes
                // nothing else.
                new JSONObject(responseData);
            } catch (JSONException e) {
                Log.w("jdoe", "sendAdRevenueRecord: 返回不是合法 JSON", e);
            }
        } catch (IOException e) {
            Log.w("jdoe", "sendAdRevenueRecord network error", e);
        }
    }
}
