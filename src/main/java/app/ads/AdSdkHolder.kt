/*
 * Holds process-wide state for an ad SDK. init reads an appId from the ad config, builds init
 * parameters and installs them once. It records that appId, so later calls either confirm the same
 * id or refuse a changed one until a cold restart. isSameAppId checks a caller's id against both
 * the recorded id and a freshly loaded config. Optional provider factories are loaded by class
 * name into volatile fields, and the remaining helpers cover WebView cookies, HTTP method checks,
 * MD5 hex digests and coroutine context merging.
 */
package app.ads

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import app.adapter.AdListenerAdapter
import app.api.AdSdkApi
import app.channel.ChannelConfig
import app.coroutines.ContextCombiner
import app.sdk.CommonUtils
import app.sdk.InitConfig
import app.sdk.InitParams
import app.sdk.SdkConfig
import app.util.AdUtil
import com.adsdk.log.Logger
import com.dorrato.dgncamera.R
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.function.Function
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import org.json.JSONObject

object AdSdkHolder : AdSdkApi {
    /**
     * Set to true only after InitConfig.install succeeds, and read inside the synchronized init,
     * so a failed install leaves it false and a later call can retry.
     */
    var initialized = false
    @JvmField
    var appId = ""

    /**
     * Each provider field is volatile so a factory stored by loadFactory on one thread is visible
     * to readers on another without locking.
     */
    @Volatile
    var baiduFactory: Function<*, *>? = null

    @Volatile
    var gdtFactory: Function<*, *>? = null

    @Volatile
    var ksFactory: Function<*, *>? = null

    @Volatile
    var mintegralFactory: Function<*, *>? = null

    @Volatile
    var sigmobFactory: Function<*, *>? = null

    @Volatile
    var unityFactory: Function<*, *>? = null

    @Volatile
    var xiaomiFactory: Function<*, *>? = null
    const val defaultMode: Int = 0

    /**
     * Returns the BDUSS value from the WebView cookie store for a host decoded by
     * AdUtil.base64Decode, or an empty string when there is no cookie, no match or any Throwable.
     */
    fun getBdussCookie(context: Context): String {
        val host: String = AdUtil.base64Decode("")
        try {
            CookieSyncManager.createInstance(context)
            val cookieManager: CookieManager = CookieManager.getInstance()
            val cookieStr: String? = cookieManager.getCookie(host)
            if (TextUtils.isEmpty(cookieStr)) {
                return ""
            } else {
                val cookies: Array<String?> =
                    cookieStr!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                for (cookie in cookies) {
                    // Trimming with it <= ' ' removes spaces and control characters around each
                    // pair split on ";".
                    val part: String = cookie!!.trim { it <= ' ' }
                    if (!TextUtils.isEmpty(part)) {
                        val keyVal: Array<String?> =
                            part.split("=".toRegex()).dropLastWhile { it.isEmpty() }
                                .toTypedArray()
                        // Only exactly two parts count. "BDUSS=" splits to one part because
                        // trailing empties are dropped, and "BDUSS=a=b" splits to three, so both
                        // are skipped; the first valid match wins.
                        if (keyVal.size == 2 && keyVal[0] == "BDUSS") {
                            return keyVal[1]!!
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            CommonUtils.handleError(t)
        }

        return ""
    }

    fun syncCookies(context: Context, cookies: HashMap<String?, String?>) {
        // An empty map returns before CookieManager is touched.
        if (cookies.size == 0) {
            return
        }
        CookieSyncManager.createInstance(context)
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        for (host: String? in cookies.keys) {
            // Entries with an empty host or an empty value are skipped rather than written.
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(cookies.get(host))) {
                cookieManager.setCookie(host, cookies.get(host))
            }
        }
        // flush persists the cookies set in memory.
        cookieManager.flush()
    }

    fun getCookieDomains(): ArrayList<String> {
        val domains: ArrayList<String> = ArrayList<String>(3)
        domains.add(
            AdUtil.base64Decode("").replace("https://", "")
        )
        domains.add(
            AdUtil.base64Decode("").replace("https://", "")
        )
        domains.add(
            AdUtil.base64Decode("").replace("https://", "")
        )
        return domains
    }

    fun createChannelConfig(): ChannelConfig {
        val config: ChannelConfig = ChannelConfig()
        config.channel = ""

        // The literal matches the pattern (1 to 100 letters, digits, '-' or '_'), so the channel
        // ends up as "huawei"; otherwise it would stay empty and a warning about an invalid
        // channel field would be logged.
        @Suppress("ConstantConditionIf")
        val valid: Boolean =
            !TextUtils.isEmpty("huawei") && "huawei".matches("[A-Za-z0-9-_]{1,100}".toRegex())
        if (valid) {
            config.channel = "huawei"
        } else {
            Logger.log("TTMediationSDK", "流量分组channer字段存在不合法输入")
        }
        return config
    }

    /**
     * The comparison is exact and case-sensitive: "post" returns false. Unlike isNonSafeMethod,
     * "OPTIONS" is not counted here.
     */
    fun isWriteMethod(method: String): Boolean {
        return (method == "POST") || (method == "PATCH") ||
                (method == "PUT") || (method == "DELETE") || (method == "MOVE")
    }

    /**
     * Anything other than GET or HEAD counts, including "OPTIONS" and lowercase "get".
     */
    fun isNonSafeMethod(method: String): Boolean {
        return (method != "GET") && (method != "HEAD")
    }

    @JvmStatic
    @Synchronized
    fun init(context: Context): Boolean {
        if (!AdUtil.isAdEnabled(context)) {
            return false
        }

        val resp: JSONObject? = AdUtil.loadAdConfig(context)
        var newAppId: String = ""

        if (CommonUtils.isSuccess(resp)) {
            // The appId comes from data.appId in the config response; a failed response leaves it
            // empty, which makes init return false.
            newAppId = resp!!.optJSONObject("data").optString("appId")
        }

        if (newAppId.isEmpty()) {
            return false
        }
        // Once initialized, a repeat call with the same appId is a no-op success. A different
        // appId is refused with a warning that a cold restart is needed, because the installed SDK
        // keeps its first configuration.
        if (initialized) {
            if (newAppId == appId) {
                return true
            } else {
                Log.w("TTAdManagerHolder", "广告 AppId 已改变，请冷启动后使用新配置")
                return false
            }
        }

        try {
            val params: InitParams = InitParams()
            params.extraData = null
            val start: Long = SystemClock.elapsedRealtime()
            params.appId = newAppId
            params.appName = context.getString(R.string.app_name)
            params.allowShowPage = true
            val channelConfig: ChannelConfig = createChannelConfig()
            val adapter = AdListenerAdapter(18, false)
            adapter.config = channelConfig
            params.customConfig = adapter
            if (params.extraData == null) {
                params.extraData = HashMap()
            }
            // The elapsed-realtime start time, taken before the config objects are built, is
            // passed to the SDK in extraData.
            params.extraData.put("csj_b_st_ts", start)

            val sdkConfig = SdkConfig()
            sdkConfig.appId = params.appId
            sdkConfig.appName = params.appName
            sdkConfig.initMode = 2
            sdkConfig.allowShowPage = params.allowShowPage
            sdkConfig.customConfig = params.customConfig
            sdkConfig.extraData = params.extraData

            // appId and initialized are assigned only after install returns, so a RuntimeException
            // thrown here leaves the holder uninitialized.
            InitConfig.install(context, sdkConfig)
            appId = newAppId
            initialized = true
            return true
        } catch (t: RuntimeException) {
            Log.w("TTAdManagerHolder", "", t)
            return false
        }
    }

    /**
     * 通过反射加载可选平台工厂
     */
    fun loadFactory(factoryClass: String, provider: String, ): Boolean {
        try {
            // The class needs a public no-argument constructor. A missing class or a failed
            // construction throws into the catch, which logs it and returns false.
            val cls: Any? = Class.forName(factoryClass).newInstance()

            if (cls is Function<*, *>) {
                val request = cls as Function<Any?, Any?>

                val args: SparseArray<Any> = SparseArray()
                args.put(-99999987, 0x2328)
                args.put(-99999985, Any::class.java)

                // Only a result that is itself a Function is stored. An unrecognised provider name
                // still returns true without storing anything.
                val result: Any? = request.apply(args)
                if (result is Function<*, *>) {
                    val factory = result
                    when (provider) {
                        "sigmob" -> sigmobFactory = factory
                        "xiaomi" -> xiaomiFactory = factory
                        "ks" -> ksFactory = factory
                        "gdt" -> gdtFactory = factory
                        "baidu" -> baiduFactory = factory
                        "unity" -> unityFactory = factory
                        "mintegral" -> mintegralFactory = factory
                        else -> {}
                    }
                    return true
                }
            }


            return false
        } catch (t: Throwable) {
            Logger.logThrowable(t)
            return false
        }
    }

    @JvmStatic
    fun isSameAppId(context: Context, appId: String): Boolean {
        if (!AdUtil.isAdEnabled(context) || appId.isEmpty()) {
            return false
        }
        var loadedAppId: String
        // The read locks the same object monitor as the @Synchronized init, so it cannot see an
        // appId while init is partway through.
        synchronized(this) {
            loadedAppId = AdSdkHolder.appId
        }
        if (appId != loadedAppId) {
            return false
        }
        // The config is reloaded, so the id must also still match it. For example, with recorded
        // "A", argument "A" and a config that now says "B", the result is false.
        val resp: JSONObject? = AdUtil.loadAdConfig(context)
        var newAppId: String = ""

        if (CommonUtils.isSuccess(resp)) {
            newAppId = resp!!.optJSONObject("data").optString("appId")
        }
        return appId == newAppId
    }

    @JvmStatic
    fun md5(data: String?): String {
        if (data == null) {
            return ""
        }
        try {
            val digest: MessageDigest = MessageDigest.getInstance("MD5")
            digest.update(data.toByteArray(StandardCharsets.UTF_8))
            val bytes: ByteArray = digest.digest()
            val buffer: StringBuilder = StringBuilder(bytes.size * 2)
            for (b: Byte in bytes) {
                // Masking with 0xff keeps negative bytes positive, so -1 prints as "ff". The
                // result is 32 lowercase hex characters.
                buffer.append(String.format("%02x", b.toInt() and 0xff))
            }
            return buffer.toString()
        } catch (ignored: NoSuchAlgorithmException) {
            return ""
        }
    }

    /**
     * An empty contextToAdd returns baseContext unchanged. Otherwise each element of contextToAdd
     * is folded into baseContext through ContextCombiner.instance.
     */
    fun combineContexts(
        baseContext: CoroutineContext,
        contextToAdd: CoroutineContext
    ): CoroutineContext =
        if (contextToAdd === EmptyCoroutineContext) baseContext
        else contextToAdd.fold(
            baseContext,
            ContextCombiner.instance
        )

}
