package com.dorrato.dgncamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/server/AdConfigServer.java, a separate program) on the port of
 * R.string.server_base_url unless it already answers there, and helps tests wait for the app.
 */
public final class StandInServer {
    public static final String BASE = "http://localhost:8765/";
    static Process process;

    public static synchronized void ensureRunning() throws Exception {
        if (get("ip") != null) {
            return;
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/server/AdConfigServer.java", "8765")
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        for (int i = 0; i < 300 && get("ip") == null; i++) {
            Thread.sleep(100);
        }
    }

    /** Body of a GET on the server, or null when it does not answer. */
    public static String get(String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            connection.setConnectTimeout(500);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Consent given and an ad config saved as the welcome page saves it: ads on (adSwitch 1),
     * data.appId 5001121, with these slots and strategies (JSON arrays).
     */
    public static void allowAds(android.content.Context context, String slots, String strategies) throws Exception {
        context.getSharedPreferences("app_prefs", 0).edit().putBoolean("privacy_accepted", true).commit();
        org.json.JSONObject config = new org.json.JSONObject().put("code", 0).put("data", new org.json.JSONObject()
                .put("appId", "5001121").put("adSwitch", 1)
                .put("adStrategyConfig", new org.json.JSONObject().put("enabled", true).put("configVersion", 1)
                        .put("slots", new org.json.JSONArray(slots)).put("strategies", new org.json.JSONArray(strategies))));
        context.getSharedPreferences("ad_config", 0).edit().putString("config_json", config.toString()).commit();
    }

    /** Runs the main looper (with real time for the app's worker threads) until done or 10 s. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
