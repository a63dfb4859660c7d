/*
 * Tracks the app's activity lifecycle and records which environment risks apply, combining checks
 * run once (emulator, root, app clone) with checks repeated on each refresh (VPN, proxy, ADB,
 * debugger). attach registers the lifecycle callbacks, and checkStaticRisks fills currentRisks,
 * which every later refreshRisks copies as its starting set. refreshRisks runs only while an
 * application is attached and the app is in the foreground. It passes the new set to resultCache
 * under lock, and when a change is reported it runs an AdEventTask with the RiskReport on the main
 * thread.
 */
package app.risk.detect;

import app.adapter.ResourceLoader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.lifecycle.AdEventTask;
import load.LoadResult;
import welvevan.ActivityTracker;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AdEnvRiskDetector implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "AdEnvRiskDetector";
    public static final AdEnvRiskDetector SHARED = new AdEnvRiskDetector();

    /**
     * Guards resultCache and the one-time flags. application and currentRisks are volatile, so
     * refreshRisks reads them without the lock.
     */
    public final Object lock = new Object();
    /**
     * Used when refreshRisks is called off the main thread, for example from a network callback.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArraySet onCallbacks = new CopyOnWriteArraySet();
    public final ResourceLoader resultCache = new ResourceLoader(6);

    public volatile Application application;
    /**
     * Holds only the static flags. refreshRisks never writes to it, so the VPN, proxy, ADB and
     * debugger flags are recomputed on top of it on every refresh.
     */
    public volatile Set<RiskFlag> currentRisks = Collections.emptySet();

    public volatile boolean foreground;
    public boolean listenerRegistered;

    public boolean staticRiskChecked;
    public boolean networkCallbackRegistered;

    /**
     * Returns at the first existing path. A path whose check throws SecurityException counts as
     * absent.
     */
    public static boolean anyFileExists(String... path) {
        for (String str : path) {
            try {
                if (new File(str).exists()) {
                    return true;
                }
            } catch (SecurityException unused) {
            }
        }
        return false;
    }

    /**
     * getCanonicalPath resolves symbolic links, so a su path linked into a magisk, kernelsu or
     * apatch directory matches even though its own name does not. An exception on one path only
     * skips that path.
     */
    public static boolean canonicalPathContains(String[] path, String... substring) {
        for (String str : path) {
            try {
                File file = new File(str);
                if (file.exists() && containsAny(toLowerOrEmpty(file.getCanonicalPath()), substring)) {
                    return true;
                }
            } catch (Exception unused) {
            }
        }
        return false;
    }

    /**
     * Matching is case-sensitive, so callers lowercase the input and pass lowercase substrings.
     * Null or empty input returns false.
     */
    public static boolean containsAny(String input, String... substring) {
        if (input == null || input.isEmpty()) {
            return false;
        }
        for (String str : substring) {
            if (input.contains(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scores five separate signs of a cloned or virtual app and needs at least two. Example: a
     * myUid of 9510045 gives userId 95, which scores one point; a dataDir not ending in "/" plus
     * the package name adds a second, so the result is true. Lookup or runtime failures return
     * false.
     */
    public static boolean isVirtualContainer(Application app) {
        int evidence = 0;
        try {
            String packageName = app.getPackageName();
            ApplicationInfo info = app.getApplicationInfo();
            ApplicationInfo packageInfo = app.getPackageManager().getApplicationInfo(packageName, 0);
            // Android user id: each user owns a range of 100000 uids
            int userId = android.os.Process.myUid() / 100000;
            String dataDir = toLowerOrEmpty(info.dataDir);
            String sourceDir = toLowerOrEmpty(info.sourceDir);
            String classLoader = toLowerOrEmpty(app.getClassLoader().getClass().getName());
            // This check comes first, so it sets evidence to 1 directly.
            if (packageInfo.uid != android.os.Process.myUid()) {
                evidence = 0 + 1;
            }
            if (containsAny(dataDir, "virtual", "parallel", "dual", "clone", "multiple", "island") || containsAny(sourceDir, "virtual", "parallel", "dual", "clone", "multiple")) {
                evidence++;
            }
            if (containsAny(classLoader, "virtual", "lody", "parallel", "clone", "sandhook")) {
                evidence++;
            }
            if (userId >= 90) {
                evidence++;
            }
            // An empty dataDir scores nothing here instead of counting as a mismatch.
            if (!dataDir.isEmpty() && !dataDir.endsWith("/" + toLowerOrEmpty(packageName))) {
                evidence++;
            }
            return evidence >= 2;
        } catch (PackageManager.NameNotFoundException exception) {
            Log.w(TAG, "无法完成分身检测", exception);
            return false;
        } catch (RuntimeException exception) {
            Log.w(TAG, "无法完成分身检测", exception);
            return false;
        } catch (LinkageError exception) {
            Log.w(TAG, "无法完成分身检测", exception);
            return false;
        }
    }

    /**
     * Scores five groups of build properties and needs at least two. Example: hardware "ranchu"
     * plus model "sdk_gphone64" gives two points and returns true, while a fingerprint containing
     * only "test-keys" gives one point and returns false.
     */
    public static boolean isEmulator() {
        try {
            String fingerprint = toLowerOrEmpty(Build.FINGERPRINT);
            String model = toLowerOrEmpty(Build.MODEL);
            String manufacturer = toLowerOrEmpty(Build.MANUFACTURER);
            String brand = toLowerOrEmpty(Build.BRAND);
            String device = toLowerOrEmpty(Build.DEVICE);
            String product = toLowerOrEmpty(Build.PRODUCT);
            String hardware = toLowerOrEmpty(Build.HARDWARE);
            int evidence = containsAny(fingerprint, "generic", "unknown", "emulator", "vbox", "test-keys") ? 0 + 1 : 0;
            if (containsAny(model, "google_sdk", "emulator", "android sdk built for", "sdk_gphone", "virtualbox", "cloud phone", "cloudphone")) {
                evidence++;
            }
            if (containsAny(manufacturer, "genymotion", "netease", "bluestacks", "cloud") || containsAny(brand, "generic", "android", "cloud")) {
                evidence++;
            }
            if (containsAny(hardware, "goldfish", "ranchu", "vbox", "nox", "cuttlefish", "cloud")) {
                evidence++;
            }
            if (containsAny(product, "sdk", "emulator", "simulator", "vbox", "nox", "cloud") || containsAny(device, "generic", "emulator", "vbox", "nox", "cloud")) {
                evidence++;
            }
            return evidence >= 2;
        } catch (RuntimeException | LinkageError exception) {
            Log.w(TAG, "无法完成静态环境检测", exception);
            return false;
        }
    }

    /**
     * Scores five root signs and needs two: test-keys build tags, a su binary, a su path resolving
     * into a root tool directory, root tool directories, and a superuser APK (added inline in the
     * return). Example: an existing /system/xbin/su that resolves into a magisk path scores two.
     */
    public static boolean isRooted() {
        try {
            String[] suspiciousPaths = {
                    "/system/bin/su",
                    "/system/xbin/su",
                    "/sbin/su",
                    "/su/bin/su",
                    "/vendor/bin/su",
                    "/product/bin/su"};
            int evidence = containsAny(toLowerOrEmpty(Build.TAGS), "test-keys") ? 0 + 1 : 0;
            if (anyFileExists(suspiciousPaths)) {
                evidence++;
            }
            if (canonicalPathContains(suspiciousPaths, "magisk", "kernelsu", "apatch")) {
                evidence++;
            }
            if (anyFileExists("/sbin/.magisk", "/data/adb/magisk", "/cache/.disable_magisk", "/data/adb/modules")) {
                evidence++;
            }
            return (anyFileExists("/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/Magisk.apk") ? evidence + 1 : evidence) >= 2;
        } catch (RuntimeException | LinkageError exception) {
            Log.w(TAG, "无法完成静态环境检测", exception);
            return false;
        }
    }

    /**
     * Locale.ROOT keeps lowercasing the same whatever the device language. Null becomes "", which
     * containsAny treats as no match.
     */
    public static String toLowerOrEmpty(String string) {
        return string == null ? "" : string.toLowerCase(Locale.ROOT);
    }

    /**
     * Each probe has its own try block, so a failure only logs and leaves that flag out while the
     * other probes still run.
     */
    public void refreshRisks() {
        Application app = this.application;
        if (app == null || !this.foreground) {
            return;
        }
        // EnumSet.copyOf throws on an empty plain collection, so the empty case starts from noneOf
        // instead.
        EnumSet<RiskFlag> nextRisks = this.currentRisks.isEmpty() ? EnumSet.noneOf(RiskFlag.class) : EnumSet.copyOf(this.currentRisks);
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
                // 4 = NetworkCapabilities.TRANSPORT_VPN
                if (capabilities != null && capabilities.hasTransport(4)) {
                    nextRisks.add(RiskFlag.VPN);
                }
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "无法读取当前 VPN 状态", exception);
        } catch (LinkageError exception) {
            Log.w(TAG, "无法读取当前 VPN 状态", exception);
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                Network network = connectivityManager.getActiveNetwork();
                LinkProperties linkProperties = network == null ? null : connectivityManager.getLinkProperties(network);
                ProxyInfo proxyInfo = linkProperties == null ? null : linkProperties.getHttpProxy();
                if (proxyInfo != null) {
                    Uri uri = proxyInfo.getPacFileUrl();
                    // A PAC URL counts only if it is not null, not Uri.EMPTY and not empty; a host
                    // counts only if it is not blank.
                    boolean hasPacUrl = uri != null && !Uri.EMPTY.equals(uri) && !uri.toString().isEmpty();
                    String host = proxyInfo.getHost();
                    boolean hasHost = host != null && !host.trim().isEmpty();
                    if (hasPacUrl || hasHost) {
                        nextRisks.add(RiskFlag.SYSTEM_PROXY_OR_PAC);
                    }
                }
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "无法读取当前代理状态", exception);
        } catch (LinkageError exception) {
            Log.w(TAG, "无法读取当前代理状态", exception);
        }
        try {
            // The flag is raised only when ADB is enabled and, in addition, either wireless ADB is
            // on or USB power is present.
            if (Settings.Global.getInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
                boolean wifi = Settings.Global.getInt(app.getContentResolver(), "adb_wifi_enabled", 0) == 1;
                // Registering a null receiver returns the last sticky battery intent without
                // subscribing. "plugged" is a bitmask, so a value of 2 (USB) passes the & test and
                // 1 (AC) does not.
                Intent batteryIntent = app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                boolean plugged = ((batteryIntent == null ? 0 : batteryIntent.getIntExtra("plugged", 0)) & BatteryManager.BATTERY_PLUGGED_USB) != 0;
                if (wifi || plugged) {
                    nextRisks.add(RiskFlag.USB_OR_ADB_DEBUGGING);
                }
            }
        } catch (RuntimeException exception) {
            Log.w(TAG, "无法读取 ADB 状态", exception);
        } catch (LinkageError exception) {
            Log.w(TAG, "无法读取 ADB 状态", exception);
        }
        boolean debugger = false;
        try {
            debugger = Debug.isDebuggerConnected();
        } catch (RuntimeException unused) {
        } catch (LinkageError unused) {
        }
        if (debugger) {
            nextRisks.add(RiskFlag.DEBUGGER_CONNECTED);
        }
        LoadResult<Set<RiskFlag>> result;
        // Locked because lifecycle callbacks on the main thread and network callbacks on another
        // thread can both enter here.
        synchronized (this.lock) {
            result = this.resultCache.load(nextRisks);
        }
        boolean oldFlagged = !result.value.isEmpty();
        boolean newFlagged = !result.value.isEmpty();
        // An unchanged result posts nothing, so repeated refreshes with the same risks stay
        // silent.
        if (!result.changed) {
            return;
        }
        RiskReport report = (RiskReport) result.report;
        AdEventTask runnable = new AdEventTask(this, report);
        // The task always ends up on the main thread: it runs directly there, or is posted from
        // any other thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            this.mainHandler.post(runnable);
        }
    }

    /**
     * Each call replaces the stored application, but callbacks are registered only once. Static
     * flags are not computed here; until checkStaticRisks runs, refreshing starts from an empty
     * set.
     */
    public final void attach(Application app) {
        if (app == null) {
            return;
        }
        synchronized (this.lock) {
            this.application = app;
            if (!this.listenerRegistered) {
                app.registerActivityLifecycleCallbacks(this);
                this.listenerRegistered = true;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // ActivityTracker is registered first, so its count already left this activity out.
        this.foreground = ActivityTracker.startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.foreground = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (this.foreground) {
            refreshRisks();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Runs the three static checks only once per detector, even if later called with a different
     * Application. The stored set is unmodifiable, so refreshRisks copies it safely.
     */
    public void checkStaticRisks(Application app) {
        synchronized (this.lock) {
            if (this.staticRiskChecked) {
                return;
            }
            EnumSet<RiskFlag> risks = EnumSet.noneOf(RiskFlag.class);
            if (isEmulator()) {
                risks.add(RiskFlag.EMULATOR_OR_CLOUD_PHONE);
            }
            if (isRooted()) {
                risks.add(RiskFlag.ROOT);
            }
            if (isVirtualContainer(app)) {
                risks.add(RiskFlag.APP_CLONE_OR_VIRTUAL_CONTAINER);
            }
            this.currentRisks = risks.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(risks));
            this.staticRiskChecked = true;
        }
    }
}
