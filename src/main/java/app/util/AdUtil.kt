/*
 * Gathers the helpers used around ad loading. isAdEnabled reads privacy consent and the config
 * from loadAdConfig to decide whether ads show. findMatchingIntent uses getAppSignature to pick a
 * signature-checked activity in another app, and loadGdtPlugin either hands a GDT bridge to a
 * plugin callback or falls back to the original loader. startCoroutine chains createCoroutineFrom,
 * interceptedContinuation and createFailure, and a volatile, lazily set application context is
 * shared by all callers. The stored config and the OAID share the "ad_config" preferences file.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import android.view.inputmethod.InputMethodManager
import app.common.AppHolder
import app.common.CommonUtils
import app.coroutine.ContextualCoroutine
import app.coroutine.CreateFunction
import app.coroutine.DispatcherHolder
import app.coroutine.InterceptableContinuation
import app.coroutine.ProbeCoroutine
import app.crypto.DigestUtil
import app.risk.AppWhitelist
import ads.loader.AdLoader
import ads.util.AdShowGate
import com.bytedance.msdk.adapter.gdt.base.config.MediationAdSlotValueSet
import com.bytedance.msdk.adapter.gdt.base.proto.AdnAdapterBaseFunction
import com.byazt.va.AdHost
import com.byazt.va.tc
import com.dorrato.dgncamera.activity.WelcomeActivity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.function.Function
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.internal.a_2
import org.json.JSONObject

/**
 * 广告配置工具类：读取/保存广告配置
 */
object AdUtil {

    /**
     * Works in two passes over the activities that answer the probe intent. The first keeps a
     * candidate only if any permission it declares is granted, its package is not this app, and
     * its package matches some AppWhitelist pattern whose stored hash equals getAppSignature's
     * hash. The second walks the caller's whiteList keys in insertion order and returns the first
     * candidate, in query order, whose package matches that key. No match, an empty query result
     * or any throwable, such as a bad regex, gives null.
     */
    fun findMatchingIntent(
        context: Context,
        whiteList: LinkedHashMap<String, String>,
        callingOrFormalPlugin: Boolean
    ): Intent? {
        val className = if (callingOrFormalPlugin) {
            base64Decode("")
        } else {
            base64Decode("")
        }
        val probeIntent = Intent(className)
        val frameworkIntents = context
            .packageManager
            .queryIntentActivities(
                probeIntent, 
                32
            )
        if (frameworkIntents != null && !frameworkIntents.isEmpty()) {
            val validIntents: MutableList<Intent> = ArrayList<Intent>()
            try {
                for (info in frameworkIntents) {
                    val activityInfo = info.activityInfo
                    val permission = activityInfo.permission
                    val targetIntent: Intent = Intent(className)
                    targetIntent.setClassName(activityInfo.packageName, activityInfo.name)
                    targetIntent.addFlags(32)
                    if (!TextUtils.isEmpty(permission)) {
                        if (context.checkCallingOrSelfPermission(permission)
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            continue
                        }
                    }

                    val component = targetIntent.component
                    val pkg = component!!.packageName
                    if (TextUtils.isEmpty(pkg)) {
                        continue
                    }

                    val whiteListData = AppWhitelist.whitelist
                    val signString = getAppSignature(context, pkg)
                    if (TextUtils.isEmpty(signString)) {
                        continue
                    }

                    for (key in whiteListData.keys) {
                        // Only the first whitelist pattern the package matches is tried, because
                        // of the break, even when its signature differs and a later pattern would
                        // accept it.
                        if (pkg.matches(key.toRegex()) && signString == whiteListData[key]) {
                            if (context.packageName != targetIntent.component!!.packageName) {
                                validIntents.add(targetIntent)
                            }
                            break
                        }
                    }
                }

                for (key in whiteList.keys) {
                    for (randomIntent in validIntents) {
                        val packageName = randomIntent.component!!.packageName
                        if (!TextUtils.isEmpty(packageName) && packageName.matches(key.toRegex())) {
                            return randomIntent
                        }
                    }
                }
            } catch (t: Throwable) {
                CommonUtils.logError(t)
            }
        }
        return null
    }

    /**
     * Returns DigestUtil's hash of the first signing certificate only. A blank name, a package
     * that is not installed or an empty signature array gives "", which findMatchingIntent treats
     * as a reject.
     */
    fun getAppSignature(context: Context, packageName: String?): String {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                val pi: PackageInfo =
                    context.packageManager.getPackageInfo(packageName!!, PackageManager.GET_SIGNATURES)
                if (pi.signatures!!.size > 0) {
                    return DigestUtil.signatureHash(pi.signatures!![0].toByteArray())
                }
            } catch (t: Throwable) {
                CommonUtils.logError(t)
            }
        }
        return ""
    }

    /**
     * Pairs follow HashMap iteration order, and a pair with an empty key or value is dropped. For
     * example {a=1, b=""} gives "a=1". Keys and values are appended exactly as given.
     */
    fun buildQueryString(params: HashMap<String, String>): String {
        val sb = StringBuilder()
        for (key in params.keys) {
            val value = params[key]
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue
            }
            if (sb.isNotEmpty()) {
                sb.append("&")
            }
            sb.append(key)
            sb.append("=")
            sb.append(value)
        }
        return sb.toString()
    }

    /**
     * Each digest byte becomes two hex digits, so the result is 40 characters upper-cased with the
     * default locale. Any exception is logged and yields "".
     */
    fun sha1Hex(b: ByteArray?): String {
        try {
            val digest = MessageDigest.getInstance("SHA-1")
            val checkNull = digest.digest(b)
            val sb = StringBuilder()
            for (checkNullItem in checkNull) {
                sb.append(String.format("%02x", checkNullItem))
            }
            return sb.toString().uppercase(Locale.getDefault())
        } catch (e: Exception) {
            CommonUtils.logError(e)
            return ""
        }
    }

    /**
     * Hides only when the input method is active and the focused view still has a window token, so
     * it is a no-op for a detached or unfocused activity.
     */
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive && activity.currentFocus != null && activity.currentFocus!!.windowToken != null) {
            imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 2)
        }
    }

    /**
     * The plugin path needs the slot's "load_type" extra to equal the v2 adapter value and a
     * non-null callback. Otherwise loader.useOriginLoader() runs. If value.apply throws, the
     * exception propagates and the fallback is not reached.
     */
    fun loadGdtPlugin(
        context: Context,
        mediationAdSlotValueSet: MediationAdSlotValueSet?,
        value: Function<SparseArray<*>, *>?,
        bridge: AdnAdapterBaseFunction?,
        loader: AdLoader
    ) {
        val isV2 = mediationAdSlotValueSet?.extraObject?.get("load_type") as String? == "load_plugin_gdt_adapter_v2"
        val canLoadPlugin = isV2 && value != null
        val canLogRaw = mediationAdSlotValueSet?.extraObject?.get("load_can_log")
        // Reset on every call, so a missing or non-Boolean "load_can_log" turns DigestUtil logging
        // off.
        DigestUtil.logEnabled = canLogRaw is Boolean && canLogRaw
        var pluginReady = false
        if (canLoadPlugin) {
            if (value != null) {
                val map = SparseArray<Any?>()
                map.put(-99999987, 20000)
                map.put(-99999985, null)
                map.put(10010, bridge)
                map.put(10011, "gdt")
                map.put(10000, context)
                value.apply(map)
                pluginReady = true
            }
        }
        if (canLoadPlugin && pluginReady) {
            return
        }
        loader.useOriginLoader()
    }

    /**
     * Returns true whenever any active NetworkInfo exists. It does not check whether that network
     * is actually connected.
     */
    fun isNetworkAvailable(ctx: Context?): Boolean {
        if (ctx == null) {
            return false
        }

        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val ni: NetworkInfo? = cm.activeNetworkInfo
            return ni != null
        } catch (t: Throwable) {
            CommonUtils.logError(t)
            return false
        }
    }

    /**
     * Emits one table character per 6 bits, tracking where the next 6 bits start within the
     * current byte. For one byte 0xFF, the first pass takes 0xFF shr 2 = 63 ('/'), leaving 2 bits.
     * The tail shifts them left by 4 and masks with 63 to get 48 ('w'), and 8 % 3 = 2 adds "==",
     * giving "/w==".
     */
    fun base64Encode(input: ByteArray): String {
        val sb = StringBuilder()
        val table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        val total = input.size * 8
        var bitsLeft = 0
        var bitsOut = 6
        var valueAcc: Byte = 0
        var written = 0
        var idx = 0
        var remaining: Int
        do {
            // Runs when the 6 bits straddle a byte boundary. Because idx was reset to written/8,
            // the increment reads the following byte.
            if (bitsLeft > 0 && bitsOut > 0) {
                // 6 位跨越两个字节：取当前字节低位与下一字节高位拼接
                val high = (input[idx].toInt() and 0xFF) shl bitsOut
                idx++
                val low = input[idx].toInt() and 0xFF
                bitsLeft = 8 - bitsOut
                valueAcc = ((high or (low shr bitsLeft)) and 63).toByte()
                bitsOut = 6 - bitsLeft
            } else if (bitsLeft == 0) {
                valueAcc = ((input[idx].toInt() and 0xFF) shr (8 - bitsOut)).toByte()
                bitsLeft = 2
                bitsOut = 4
            } else if (bitsOut == 0) {
                valueAcc = (input[idx].toInt() and 63).toByte()
                bitsLeft = 0
                bitsOut = 6
            }
            sb.append(table[valueAcc.toInt()])
            written += 6
            // Recomputed from the bit count each pass, so idx never drifts from the increment in
            // the straddling branch.
            idx = written / 8
            remaining = total - written
        } while (remaining >= 6)
        if (remaining > 0) {
            val pos = input.size - 1
            val b = input[pos].toInt() shl (6 - remaining)
            val v = b and 63
            sb.append(table[v])
        }
        // Works because (size*8) % 3 equals the padding count: 1 byte gives 2, 2 bytes give 1, 3
        // bytes give 0.
        val mod = total % 3
        for (i in 0 until mod) {
            sb.append("=")
        }
        return sb.toString()
    }

    fun base64Decode(input: String): String {
        val bytes = Base64.decode(input, Base64.DEFAULT)
        return String(bytes)
    }

    @JvmStatic
    fun isAdEnabled(ctx: Context?): Boolean {
        val context = ctx ?: return false
        val sp = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val agreed = sp.getBoolean("privacy_accepted", false)
        val cfg = loadAdConfig(context)
        val limit = AdShowGate(context)
        return if (agreed && CommonUtils.hasConfig(cfg)) {
            when (CommonUtils.getConfigMode(cfg)) {
                "FORCE_DISABLE" -> false
                "FORCE_ENABLE" -> true
                else -> limit.asBoolean
            }
        } else false
    }

    /**
     * Creates the coroutine, swaps in its intercepted form and hands it, with
     * DispatcherHolder.dispatcher, to a_2.c. If any step throws, completion receives the failure
     * and the exception is still rethrown, so the caller sees both.
     */
    fun startCoroutine(
        block: Function2<Any?, Continuation<Any?>, Any?>,
        receiver: Continuation<Any?>,
        completion: Continuation<Any?>
    ) {
        try {
            val created = createCoroutineFrom(block, receiver, completion)
            val intercepted = created.interceptedContinuation()
            a_2.c(DispatcherHolder.dispatcher, intercepted)
        } catch (e: Throwable) {
            completion.resumeWith(createFailure(e))
            throw e
        }
    }

    /**
     * Prefers the block's own create method. Otherwise it picks ProbeCoroutine for an
     * EmptyCoroutineContext completion and ContextualCoroutine for any other context.
     */
    fun createCoroutineFrom(
        block: Function2<Any?, Continuation<Any?>, Any?>,
        receiver: Continuation<*>,
        completion: Continuation<*>
    ): Continuation<*> {
        if (block is CreateFunction) {
            return block.create(receiver, completion)
        }
        val context: CoroutineContext = completion.context
        return if (context === EmptyCoroutineContext) {
            ProbeCoroutine(block, completion, receiver)
        } else {
            ContextualCoroutine(completion, context, block, receiver)
        }
    }

    /**
     * Falls back to the receiver itself when it is not an InterceptableContinuation or when
     * intercepted() returns null.
     */
    fun Continuation<*>.interceptedContinuation(): Continuation<*> {
        val impl = this as? InterceptableContinuation
        if (impl != null) {
            val result = impl.intercepted()
            if (result != null) {
                return result
            }
        }
        return this
    }

    fun createFailure(e: Throwable) = Result.failure<Any?>(e)

    /**
     * Throws only when r is a boxed Result holding an exception. Any other value passes silently.
     */
    fun throwOnFailure(r: Any?) {
        (r as? Result<*>)?.exceptionOrNull()?.let { throw it }
    }

    @JvmStatic
    fun destroyMediationManager(mediation: AdHost?) {
        try {
            mediation!!.mediationManager?.destroy()
        } catch (e: RuntimeException) {
            Log.w("AdResourceUtil", "", e)
        } catch (e: LinkageError) {
            Log.w("AdResourceUtil", "", e)
        }
    }

    @JvmStatic
    fun destroyWrapperMediationManager(wrapper: tc?) {
        try {
            wrapper?.mediationManager?.destroy()
        } catch (e: RuntimeException) {
            Log.w("AdResourceUtil", "", e)
        } catch (e: LinkageError) {
            Log.w("AdResourceUtil", "", e)
        }
    }

    @JvmStatic
    fun loadAdConfig(ctx: Context?): JSONObject? {
        val context = ctx ?: return null
        val prefs = context.getSharedPreferences("ad_config", Context.MODE_PRIVATE)
        val raw = prefs.getString("config_json", null) ?: return null
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            Log.w("AdConfigUtil", "getAdConfig: failed to parse saved json", e)
            null
        }
    }

    /**
     * 保存 OAID 到本地缓存
     */
    @JvmStatic
    fun saveOaid(ctx: WelcomeActivity, oaid: String?) {
        if (oaid == null) return
        try {
            val prefs = ctx.getSharedPreferences("ad_config", Context.MODE_PRIVATE)
            prefs.edit().putString("oaid", oaid).apply()
            Log.i("AdConfigUtil", "saveOaid: saved length=" + oaid.length)
        } catch (e: Exception) {
            Log.w("AdConfigUtil", "saveOaid: failed to save", e)
        }
    }


    @Volatile
    @JvmField
    var appContext: Context? = null

    @Synchronized
    fun initAppContext(context: Context?) {
        if (appContext == null) {
            if (context != null) {
                appContext = context.applicationContext
            } else if (AppHolder.application != null) {
                try {
                    appContext = AppHolder.application
                } catch (t: Throwable) {
                    return
                }
            }
        }
    }

    @JvmStatic
    fun getAppContext(): Context? {
        if (appContext == null) {
            initAppContext(null)
        }
        return appContext
    }


    /**
     * Items from set come first, then new items from elements. A duplicate keeps its first
     * position. Capacity is sized for the combined count so the set need not grow.
     */
    fun <T> plusElements(set: Set<T>, elements: Set<T>): LinkedHashSet<T> {
        val result = LinkedHashSet<T>(MapUtil.mapCapacity(set.size + elements.size))
        result.addAll(set)
        result.addAll(elements)
        return result
    }

    /**
     * 解析 ISO 8601 日期字符串，支持多种格式
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun parseIsoDate(dateString: String): Date {
        // Formatters are created per call, so no SimpleDateFormat instance is shared between
        // threads. They are tried in order: millis with offset, no millis with offset, then millis
        // without offset, which is read in the default time zone.
        val formats = arrayOf(
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US),
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)
        )
        var lastError: Exception? = null
        for (format in formats) {
            try {
                format.isLenient = false
                return format.parse(dateString)
            } catch (e: ParseException) {
                lastError = e
            }
        }
        // Strict parsing is set on each format. The first success wins, otherwise the last
        // format's ParseException is rethrown.
        throw lastError ?: ParseException("Invalid date format: $dateString", 0)
    }

    /**
     * 仅解析时间 "HH:mm" 或 "HH:mm:ss" 并返回毫秒数
     */
    @JvmStatic
    fun parseTimeToMillis(timeStr: String): Int {
        // Trailing empty pieces are dropped, so "10:15:" parses as "10:15", and parts after the
        // third are ignored. For example "01:30" gives (1*60+30)*60*1000 = 5,400,000.
        val parts = timeStr.split(":").dropLastWhile { it.isEmpty() }
        if (parts.size < 2) throw NumberFormatException("invalid time format")
        // A non-numeric piece throws NumberFormatException from toInt, the same exception type as
        // the format and range checks.
        val hh = parts[0].toInt()
        val mm = parts[1].toInt()
        val ss = if (parts.size >= 3) parts[2].toInt() else 0
        if (hh !in 0..23 || mm !in 0..59 || ss !in 0..59) throw NumberFormatException("time out of range")
        return ((hh * 60 + mm) * 60 + ss) * 1000
    }

    /**
     * 解析仅含时间的字符串，返回一个 Date（以当天日期为基准的时间）
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun parseTimeOnly(timeStr: String): Date {
        // There are no range checks. The default Calendar is lenient, so minute 75 rolls into the
        // next hour. The date and time zone stay those of the current moment. A non-numeric piece
        // throws NumberFormatException rather than ParseException.
        val parts = timeStr.split(":").dropLastWhile { it.isEmpty() }
        if (parts.size < 2) throw ParseException("invalid time-only format", 0)
        val hh = parts[0].toInt()
        val mm = parts[1].toInt()
        val ss = if (parts.size >= 3) parts[2].toInt() else 0
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hh)
        cal.set(Calendar.MINUTE, mm)
        cal.set(Calendar.SECOND, ss)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.time
    }
}
