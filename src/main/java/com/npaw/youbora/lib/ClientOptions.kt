package com.npaw.youbora.lib

import android.os.Bundle
import com.npaw.youbora.lib.core.Options
import com.npaw.youbora.lib.utils.extensions.getBooleanIfContained
import com.npaw.youbora.lib.utils.extensions.toBundle
import org.json.JSONException
import org.json.JSONObject

/**
 * Stores all the configuration options and host information that a [YouboraClient] needs for its start.
 *
 * You can create this object by passing a [JSONObject] with all the options using its entries keys.
 */
open class ClientOptions : Options {
    /**
     * Anonymous user id.
     */
    var userAnonymousId: String? = null

    /**
     * Obfuscates end user's ip.
     */
    var userObfuscateIp: Boolean = false

    /**
     * User name.
     */
    var userName: String? = null

    /**
     * User e-mail.
     */
    var userEmail: String? = null

    /**
     * User type (ex: premium, guest).
     */
    var userType: String? = null

    /**
     * Enable or disable the tracker.
     */
    var isEnabled = true

    /**
     * Device type.
     */
    var deviceType: String? = null

    /**
     * Device name.
     */
    var deviceName: String? = null

    /**
     * Device OS name.
     */
    var deviceOSName: String? = null

    /**
     * End user's network isp.
     */
    var networkIsp: String? = null

    /**
     * End user's network ip.
     */
    var networkIp: String? = null

    /**
     * App release version.
     */
    var appReleaseVersion: String? = null

    /**
     * When true sends via HTTPS.
     */
    open var isAppHttps: Boolean = true

    /**
     * Set the destination domain.
     */
    var host: String = "fds.tracker.example"

    /**
     * Account code.
     */
    open var accountCode: String? = null

    /**
     * Set of metrics for the session.
     */
    var sessionMetrics: Bundle = Bundle()

    /**
     * Disable all calls related to disk persistency.
     */
    var isStorageDisabled: Boolean = false

    /**
     * Disable session start event.
     */
    var isSessionDisabled: Boolean = false

    /**
     * Constructor that uses a [Bundle] to set the [Options]
     * @param b [Bundle] containing the options.
     */
    constructor(b: Bundle): super() {
        // The bundle is stored as given; properties only take its values when
        // fillOptionsWithBundle runs.
        bundle = b
    }

    /**
     * Constructor that uses a [JSONObject] to set the [Options]
     * @param json [JSONObject] containing the options.
     */
    @Throws(JSONException::class)
    constructor(json: JSONObject) : super() {
        // Throws JSONException when the JSON cannot be converted into a Bundle.
        bundle = json.toBundle()
    }

    /**
     * Empty constructor if options will be fill from outside.
     */
    constructor() : super()

    /**
     * Fills [ClientOptions] properties with the stored [Bundle]
     */
    override fun fillOptionsWithBundle() {
        // Only keys present in the bundle overwrite a property; a missing key, or a string key
        // holding another type (getString returns null), keeps the current value or default.
        bundle.getString(Keys.ACCOUNT_CODE)?.let { accountCode = it }
        // Booleans use getBooleanIfContained because Bundle.getBoolean would return false for an
        // absent key and silently turn off isAppHttps or isEnabled.
        bundle.getBooleanIfContained(Keys.APP_HTTPS)?.let { isAppHttps = it }
        bundle.getString(Keys.APP_RELEASE_VERSION)?.let { appReleaseVersion = it }
        bundle.getString(Keys.DEVICE_NAME)?.let { deviceName = it }
        bundle.getString(Keys.DEVICE_OS_NAME)?.let { deviceOSName = it }
        bundle.getString(Keys.DEVICE_TYPE)?.let { deviceType = it }
        bundle.getBooleanIfContained(Keys.ENABLED)?.let { isEnabled = it }
        bundle.getString(Keys.HOST)?.let { host = it }
        bundle.getString(Keys.NETWORK_IP)?.let { networkIp = it }
        bundle.getString(Keys.NETWORK_ISP)?.let { networkIsp = it }
        // Replaces the whole sessionMetrics bundle rather than merging into it.
        bundle.getBundle(Keys.SESSION_METRICS)?.let { sessionMetrics = it }
        bundle.getBooleanIfContained(Keys.SESSION_DISABLE)?.let { isSessionDisabled = it }
        bundle.getBooleanIfContained(Keys.STORAGE_DISABLE)?.let { isStorageDisabled = it }
        bundle.getString(Keys.USER_ANONYMOUS_ID)?.let { userAnonymousId = it }
        bundle.getString(Keys.USER_EMAIL)?.let { userEmail = it }
        bundle.getString(Keys.USER_NAME)?.let { userName = it }
        bundle.getBooleanIfContained(Keys.USER_OBFUSCATE_IP)?.let { userObfuscateIp = it }
        bundle.getString(Keys.USER_TYPE)?.let { userType = it }
    }

    /**
     * Dotted names are flat bundle keys, not nested paths, so the JSON or Bundle must use exactly
     * these strings.
     */
    object Keys {
        const val ACCOUNT_CODE = "accountCode"
        const val APP_HTTPS = "app.https"
        const val APP_NAME = "app.name"
        const val APP_RELEASE_VERSION = "app.releaseVersion"
        const val DEVICE_BRAND = "device.brand"
        const val DEVICE_MODEL = "device.model"
        const val DEVICE_NAME = "device.name"
        const val DEVICE_OS_NAME = "device.osName"
        const val DEVICE_OS_VERSION = "device.osVersion"
        const val DEVICE_TYPE = "device.type"
        const val ENABLED = "enabled"
        const val HOST = "host"
        const val NETWORK_CONNECTION_TYPE = "network.connectionType"
        const val NETWORK_IP = "network.ip"
        const val NETWORK_ISP = "network.isp"
        const val SESSION_DISABLE = "session.disable"
        const val SESSION_METRICS = "session.metrics"
        const val STORAGE_DISABLE = "storage.disable"
        const val USER_ANONYMOUS_ID = "user.anonymousId"
        const val USER_EMAIL = "user.email"
        const val USER_NAME = "user.name"
        const val USER_OBFUSCATE_IP = "user.obfuscateIp"
        const val USER_TYPE = "user.type"
    }
}
