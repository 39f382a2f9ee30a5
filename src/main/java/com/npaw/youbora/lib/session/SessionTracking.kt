/*
 * Tracks an app session by turning begin, event, navigate, beat and end calls into named requests,
 * each handed to the injected listener with the service "sessionTracking". Request parameters come
 * from SessionRequestBuilder, which is built with the getter callback from BaseTracking; get(key)
 * answers device, network, memory and user lookups from ClientOptions and Android services. begin
 * acts only when isSessionExpired is true, then starts the beat timer, and end sends a stop, stops
 * the timer and resets the builder. Each beat reports diffTime, the milliseconds since the
 * previous beat.
 */
package com.npaw.youbora.lib.session

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import com.npaw.youbora.lib.ClientOptions
import com.npaw.youbora.lib.core.BaseTracking
import com.npaw.youbora.lib.utils.SharedPrefs
import com.npaw.youbora.lib.utils.Timer
import com.npaw.youbora.lib.utils.Util
import com.npaw.youbora.lib.utils.extensions.formatMetrics
import com.npaw.youbora.lib.utils.extensions.stringify
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone

@OptIn(ExperimentalSessionApi::class)
open class SessionTracking(
    private val onEventListener: (name: String, params: Map<String, String>, service: String) -> Unit,
    internal var options: ClientOptions,
    private val context: Context,
): BaseTracking() {
    /**
     * Read only by getDeviceResolution; while it is null, the resolution lookup yields null.
     */
    internal var activity: Activity? = null

    /**
     * Rebuilt state is cleared through reset() in end, so the same builder instance serves
     * consecutive sessions.
     */
    internal var builder: SessionRequestBuilder = SessionRequestBuilder(getGetterCallback())

    /**
     * Milliseconds between beats, 30 seconds by default.
     */
    internal var beatInterval: Long = 30000
    /**
     * The timer receives the interval value once, at construction, so later changes must go
     * through setBeatTime to reach it.
     */
    internal var beatTimer = Timer({ sendBeat() }, beatInterval)
    /**
     * Starts at construction time, so the first beat's diffTime counts from object creation rather
     * than from begin.
     */
    internal var lastBeat = Util.getNow()

    internal fun invokeEventListener(event: String, params: Map<String, String>) {
        onEventListener.invoke(event, params, "sessionTracking")
    }

    // A session expires after 5 minutes without use
    internal fun isSessionExpired(): Boolean = (SharedPrefs.getString("lastUse")?.toLong() ?: 0) + 5 * 60 * 1000 < Util.getNow()

    /**
     * Updates the field and the running timer together so they never disagree.
     */
    internal open fun setBeatTime(time: Long) {
        beatInterval = time
        beatTimer.setInterval(time)
    }

    internal fun sendBeat() {
        // With the default interval, beats arrive about 30000 ms apart, so diffTime is roughly
        // "30000"; it is measured before lastBeat is moved forward.
        invokeEventListener("/infinity/session/beat", builder.buildBeatParams(mutableMapOf("diffTime" to (Util.getNow() - lastBeat).toString())))
        lastBeat = Util.getNow()
    }

    open fun begin() {
        // A missing "lastUse" counts as 0, so a first run is always expired; if the session is
        // still fresh, begin sends nothing and leaves the timer as it is.
        if (isSessionExpired()) {
            invokeEventListener("/infinity/session/start", builder.buildParams())
            beatTimer.start()
        }
    }

    internal open fun event(
        name: String,
        dimensions: Map<out String, String> = mutableMapOf(),
        values: Map<out String, Double> = mutableMapOf()
    ) {
        // Dimensions and values are only added when non-empty, so an event with neither carries
        // just its name.
        invokeEventListener("/infinity/session/event", builder.buildParams(mutableMapOf<String, String>().apply {
            put("name", name)
            if (dimensions.isNotEmpty()) put("dimensions", dimensions.stringify())
            if (values.isNotEmpty()) put("values", values.stringify())
        }))
    }

    internal open fun navigate(
        name: String,
        dimensions: Map<out String, String> = mutableMapOf(),
    ) {
        invokeEventListener("/infinity/session/nav", builder.buildParams(mutableMapOf<String, String>().apply {
            put("name", name)
            if (dimensions.isNotEmpty()) put("dimensions", dimensions.stringify())
        }))
    }

    internal open fun end() {
        // The stop request is built before reset, so it still carries the ending session's state.
        invokeEventListener("/infinity/session/stop", builder.buildParams())
        beatTimer.stop()
        builder.reset()
    }

    override fun get(key: String): Any? {
        // Unknown keys give null; heap sizes are whole megabytes, from bytes divided by 1048576
        // with integer division.
        return when (key) {
            "appName" -> getAppName()
            "appReleaseVersion" -> options.appReleaseVersion
            "anonymousUser" -> options.userAnonymousId
            "ip" -> options.networkIp
            "isp" -> options.networkIsp
            "userType" -> options.userType
            "username" -> options.userName
            "email" -> options.userEmail
            "obfuscateIp" -> options.userObfuscateIp
            "deviceResolution" -> getDeviceResolution()
            "deviceInfo" -> getDeviceInfo()
            "threads" -> Runtime.getRuntime().availableProcessors()
            "timeZone" -> TimeZone.getDefault().id
            "language" -> "${Locale.getDefault().language}-${Locale.getDefault().country}"
            "connectionType" -> getConnectionType()
            "memoryUsed" -> getMemoryUsed()
            "packageName" -> context.packageName
            "libVersion" -> "7.0.0-alpha1"
            "heapMemoryUsed" -> getHeapMemoryUsed()
            "totalHeapMemory" -> (Runtime.getRuntime().totalMemory() / 1048576).toString() + " MB"
            "maxHeapMemory" -> (Runtime.getRuntime().maxMemory() / 1048576).toString() + " MB"
            "totalMemory" -> getTotalMemory()
            "sessionMetrics" -> options.sessionMetrics.formatMetrics()
            else -> null
        }
    }

    /**
     * A labelRes of 0 means no string resource, so the plain label is used; a null label becomes
     * the text "null" through toString.
     */
    private fun getAppName(): String {
        val labelRes = context.applicationInfo.labelRes
        return if (labelRes == 0) {
            context.applicationInfo?.nonLocalizedLabel.toString()
        } else {
            context.getString(labelRes)
        }
    }

    private fun getConnectionType(): String? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // API 23 and later read the active network's capabilities, older versions use the
        // deprecated network info. Wi-Fi is checked first, so a network with both transports
        // reports Wi-Fi; other or absent networks give null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.getNetworkCapabilities(cm.activeNetwork)?.let {
                when {
                    it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectTypeKeys.WIFI
                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectTypeKeys.CELLULAR
                    else -> null
                }
            }
        } else {
            cm.activeNetworkInfo?.let {
                when (it.type) {
                    ConnectivityManager.TYPE_WIFI -> ConnectTypeKeys.WIFI
                    ConnectivityManager.TYPE_MOBILE -> ConnectTypeKeys.CELLULAR
                    else -> null
                }
            }
        }
    }

    internal fun getDeviceInfo(): JSONObject {
        return JSONObject().apply {
            put(DeviceInfoKeys.BRAND, Build.BRAND)
            put(DeviceInfoKeys.MODEL, Build.MODEL)
            put(DeviceInfoKeys.OS_VERSION, Build.VERSION.RELEASE)

            options.deviceName?.let { put(DeviceInfoKeys.NAME, it) }
            options.deviceOSName?.let { put(DeviceInfoKeys.OS_NAME, it) }
            options.deviceType?.let { put(DeviceInfoKeys.TYPE, it) }
        }
    }

    private fun getDeviceResolution(): String? {
        val metrics = DisplayMetrics()

        // From API 30 the real display size is used; earlier versions use the default display's
        // metrics. With no activity, metrics keep their zero defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity?.display?.getRealMetrics(metrics)
        } else {
            @Suppress("DEPRECATION")
            activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        }

        val height = metrics.heightPixels
        val width = metrics.widthPixels

        // A zero in either dimension means nothing was measured, so null is returned instead of
        // "0x0".
        return if (width != 0 && height != 0) {
            "${width}x${height}"
        } else {
            null
        }
    }

    private fun getHeapMemoryUsed(): String {
        val runtime = Runtime.getRuntime()
        val free = runtime.freeMemory()
        val total = runtime.totalMemory()
        // Share of the current heap in use: total 200 MB with 50 MB free gives "75.00 %".
        // Formatting uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", ((total - free).toDouble() / total) * 100) + " %"
    }

    private fun getMemoryUsed(): String {
        val mi = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        // Same percentage as the heap value, but over the device's total RAM as reported by
        // ActivityManager.
        return String.format("%.2f", ((mi.totalMem - mi.availMem).toDouble() / mi.totalMem) * 100) + " %"
    }

    private fun getTotalMemory(): String {
        val mi = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(mi)
        // Raw bytes, unlike the heap sizes, which are given in MB.
        return mi.totalMem.toString()
    }

    /**
     * Key names used in the JSON built by getDeviceInfo.
     */
    object DeviceInfoKeys {
        const val BRAND = "device.brand"
        const val MODEL = "device.model"
        const val OS_VERSION = "device.osVersion"
        const val NAME = "device.name"
        const val OS_NAME = "device.osName"
        const val TYPE = "device.type"
    }

    /**
     * The only non-null results of getConnectionType.
     */
    object ConnectTypeKeys {
        const val WIFI = "Wi-Fi"
        const val CELLULAR = "Cellular"
    }
}
