/*
 * Tracks ad playback and reports every ad event through onEventListener, tagged "adTracking",
 * after builder turns the given params into request params. Events reach it through the overridden
 * playback methods and through eventListener, which dispatches manifest, break, quartile, click
 * and fatal error paths. The isManifestSent and isAdBreakStarted flags enforce the order manifest,
 * breakStart, ad start and stop, then breakStop, and each step skips itself when repeated.
 * videoEventListener and sessionEventListener let content and app lifecycle events close breaks
 * and pause the viewability chrono. The get override serves ad metrics built from the counters,
 * the options and the recorded viewed periods.
 */
package com.npaw.youbora.lib.ad

import com.npaw.youbora.lib.core.GenericTracking
import com.npaw.youbora.lib.extension.Flags
import com.npaw.youbora.lib.utils.Log
import java.util.Locale

/**
 * onEventListener receives the event path, the built params and a tag, which is "adTracking" for
 * ad events and "videoTracking" for the content start sent by manifest.
 */
open class AdTracking(
    private val onEventListener: (String, Map<String, String>, String) -> Unit
) : GenericTracking(AdOptions()) {
    var isManifestSent = false
    /**
     * Incremented by every stop, so "adNumber" reports completedAds + 1, the ad in progress.
     */
    var completedAds = 0
    /**
     * Incremented only when breakStop closes an open break. It is zeroed by reset, by manifest and
     * by a content start that arrives during a break.
     */
    var completedBreaks = 0

    internal var builder: AdRequestBuilder = AdRequestBuilder(getterCallback)

    var isAdBreakStarted = false

    /**
     * Holds the latest content flags from videoEventListener. It stays null until the first
     * content event, and until then position is "unknown".
     */
    var videoFlags: Flags? = null


    val adExtension: AdExtension<*>?
        get() = extension as AdExtension<*>?

    val adOptions: AdOptions
        get() = options as AdOptions

    /**
     * This yields only "pre" or "mid": "mid" once content has joined, otherwise "pre".
     */
    internal val position: String
        get() {
            videoFlags?.let { flags ->
                return if (flags.isJoined) "mid" else "pre"
            }
            return "unknown"
        }


    fun setExtension(extension: AdExtension<*>) {
        setExtension(extension, null)
    }

    /**
     * A null metadata leaves the current options in place.
     */
    fun setExtension(ext: AdExtension<*>, metadata: AdOptions? = null) {
        metadata?.let { this.options = it }
        extension = ext
    }

    fun setOptions(options: AdOptions) {
        this.options = options
    }

    override fun reset() {
        super.reset()
        this.isAdBreakStarted = false
        this.isManifestSent = false
        this.completedAds = 0
        this.completedBreaks = 0
    }

    /**
     * The base class handles every event first. Paths not listed below get no ad-specific
     * handling.
     */
    override fun eventListener(event: String, params: MutableMap<String, String>, convert: Boolean) {
        super.eventListener(event, params, convert)
        when (event) {
            "/infinity/video/adManifest" -> manifest(params)
            "/infinity/video/adBreakStart" -> breakStart(params)
            "/infinity/video/adBreakStop" -> breakStop(params)
            "/infinity/video/adQuartile", "/infinity/video/adClick" -> invokeAdEventListener(event, params)
            "fatalError" -> this.fatalError(params)
        }
    }

    override fun join(params: Map<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adJoin", params)
    }

    override fun pause(params: Map<String, String>) {
        // Pause and bufferBegin pass true to close the current viewability period. join, resume
        // and bufferEnd reopen it.
        manageChronoAndSendEvent("/infinity/video/adPause", params, true)
    }

    override fun resume(params: Map<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adResume", params)
    }

    override fun bufferBegin(params: Map<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adBufferBegin", params, true)
    }

    override fun bufferEnd(params: Map<String, String>) {
        manageChronoAndSendEvent("/infinity/video/adBufferUnderrun", params)
    }

    override fun error(params: Map<String, String>) {
        invokeAdEventListener("/infinity/video/adError", params)
    }

    /**
     * The manifest goes out at most once, until reset or a content stop during a break clears
     * isManifestSent. If videoFlags is still null, no content start is sent.
     */
    internal fun manifest(params: Map<String, String> = mutableMapOf()) {
        if (!isManifestSent) {
            // If breaks start before video, send start
            videoFlags?.takeIf { !it.isStarted }?.let {
                onEventListener("/infinity/video/start", builder.buildParams(mutableMapOf()), "videoTracking")
            }
            invokeAdEventListener("/infinity/video/adManifest", params)
            isManifestSent = true
            this.completedAds = 0
            this.completedBreaks = 0
        }
    }

    /**
     * The manifest is sent first, so the first break of a session always reports adManifest before
     * adBreakStart. Repeated calls while a break is open do nothing.
     */
    internal fun breakStart(params: Map<String, String> = mutableMapOf()) {
        if (!isAdBreakStarted) {
            manifest()
            invokeAdEventListener("/infinity/video/adBreakStart", params)
            isAdBreakStarted = true
        }
    }

    /**
     * If no break is open, one is opened here, so adStart always follows an adBreakStart.
     */
    override fun start(params: Map<String, String>) {
        breakStart()
        this.invokeAdEventListener("/infinity/video/adStart", params)
    }

    /**
     * The event name is normalised by getAdEvent. "/infinity/video/joinTime" is first mapped to
     * "/infinity/video/adJoin", and paths already ending in an "ad" segment pass through
     * unchanged.
     */
    internal fun manageChronoAndSendEvent(event: String, params: Map<String, String>, stopChrono: Boolean = false) {
        if (stopChrono) {
            stopAdViewabilityChrono()
        } else {
            startAdViewabilityChrono()
        }
        invokeAdEventListener(
            getAdEvent(if (event == "/infinity/video/joinTime") "/infinity/video/adJoin" else event), params
        )
    }

    /**
     * adError is sent through error, and then stop() is called.
     */
    internal fun fatalError(params: Map<String, String>) {
        error(params)
        stop()
    }

    /**
     * Nothing happens unless a break is open. Closing one also resets the request builder and
     * counts the break.
     */
    internal fun breakStop(params: Map<String, String> = mutableMapOf()) {
        if (isAdBreakStarted) {
            this.invokeAdEventListener("/infinity/video/adBreakStop", params)
            isAdBreakStarted = false
            builder.reset()
            completedBreaks++
        }
    }

    /**
     * The current viewability period is closed and adStop is sent before the periods are cleared.
     * The next ad therefore starts with an empty list, and completedAds rises only after adStop is
     * reported.
     */
    override fun stop(params: Map<String, String>) {
        stopAdViewabilityChrono()
        this.invokeAdEventListener("/infinity/video/adStop", params)
        chronos.adViewedPeriods.clear()
        this.completedAds++
    }

    internal fun startAdViewabilityChrono() {
        chronos.adViewability.start()
    }

    internal fun stopAdViewabilityChrono() {
        // Each stop appends the chrono's returned value as one viewed period. Pause, buffer and
        // background can therefore add several periods for one ad.
        chronos.adViewedPeriods.add(chronos.adViewability.stop())
    }

    internal fun invokeAdEventListener(event: String, params: Map<String, String>) {
        onEventListener(event, builder.buildParams(params), "adTracking")
    }

    /**
     * Only the last path segment is changed. For example, "/infinity/video/pause" becomes
     * "/infinity/video/adPause", while "/infinity/video/adJoin" is returned as is, because the
     * check is a case-sensitive "ad" prefix.
     */
    internal fun getAdEvent(path: String): String {
        val segments = path.split("/").toMutableList()
        val lastSegment = segments.last()

        if (!lastSegment.startsWith("ad")) {
            val locale = Locale.getDefault()
            segments[segments.size - 1] =
                "ad${lastSegment.replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }}"
        }

        return segments.joinToString("/")
    }

    /**
     * The flags are stored for every event. The break-related handling below applies only while a
     * break is open.
     */
    internal open fun videoEventListener(event: String, flags: Flags) {
        this.videoFlags = flags
        if (isAdBreakStarted) {
            if (event == "/infinity/video/resume" || event == "/infinity/video/stop" ||
                event == "/infinity/video/joinTime") {
                // Content event received, end break
                Log.notice("Ending the break, content $event received")
                breakStop()
            }

            if (event == "/infinity/video/start") {
                this.completedAds = 0
                this.completedBreaks = 0
            } else if (event == "/infinity/video/stop") {
                this.isManifestSent = false
            }
        }
    }


    /**
     * While a break is open, going to the background closes the current viewability period and
     * returning to the foreground opens a new one. Other session events are ignored.
     */
    internal open fun sessionEventListener(event: String, params: Map<String, String>) {
        if (isAdBreakStarted && event == "/infinity/session/event") {
            when (params["name"]) {
                "background" -> stopAdViewabilityChrono()
                "foreground" -> startAdViewabilityChrono()
            }
        }
    }

    override fun get(key: String): Any? {
        // A non-null value from the base class takes precedence over every key below.
        super.get(key)?.let { return it }

        when (key) {
            "position" -> return position
            "adProvider" -> return adOptions.provider ?: adExtension?.provider
            "adCampaign" -> return adOptions.campaign ?: adExtension?.campaign
            "expectedBreaks" -> return getExpectedBreaks()
            "givenBreaks" -> return adExtension?.givenBreaks
            "audio" -> return adExtension?.isAudioEnabled
            "fullscreen" -> return adExtension?.isFullscreen
            "skippable" -> return adExtension?.isSkippable
            "adViewability" -> return getMaxViewedOrAcum()
            "adViewedDuration" -> return getMaxViewedOrAcum(true)
            "adNumber" -> {
                // For this metrics we need to send the current number not the completed ads.
                return this.completedAds + 1
            }
            "breakNumber" -> {
                return this.completedBreaks + 1
            }
            "adCreativeId" -> return adOptions.creativeId ?: adExtension?.creativeId
            "volume" -> return adExtension?.volume
            "breaksTime" -> return adExtension?.breaksTime
            else -> return null
        }
    }

    // Region: ChronosData

    /**
     * Gets the maximum friendly viewed time or the acumulated depending of the isAcum flag, returns the max time
     * of max friendly viewed times
     * @param isAcum Flag indicating whether it's an acumulated viewed time or max friendly viewed time
     */
    internal fun getMaxViewedOrAcum(isAcum: Boolean = false): Long {
        // If no period has been recorded yet, the running chrono's delta is used instead.
        return if (chronos.adViewedPeriods.isEmpty()){
            chronos.adViewability.getDeltaTime(false)
        }else{
            getPeriod(chronos.adViewedPeriods, isAcum)
        }
    }

    /**
     * Example: periods [2000, 5000, 1000] give a maximum of 5000 and a sum of 8000. An empty list
     * would give 0, but getMaxViewedOrAcum never passes one.
     */
    private fun getPeriod(periods: MutableList<Long>, isAcum: Boolean): Long {
        var maxPeriod: Long = 0
        var accumulatedPeriod: Long = 0

        for (period in periods) {
            accumulatedPeriod += period
            if (period > maxPeriod) {
                maxPeriod = period
            }
        }
        return if (isAcum) accumulatedPeriod else maxPeriod
    }

    /**
     * Gets the expected breaks based on expected pattern: one break when "pre" is declared, one break when
     * "post" is declared, and one break for every entry of "mid".
     * e.g. { "pre": [0], "mid": [15,30], "post": [0] } will return 1 preroll, 2 midrolls and 1 postroll
     */
    internal fun getExpectedBreaks(): Int {
        var expectedBreaks = 0
        val expectedPattern = adOptions.expectedPattern
        // A present "pre" or "post" list counts as one break whatever its length, even when empty.
        // An empty "mid" adds 0, and missing keys add nothing.
        expectedPattern.getIntegerArrayList("pre")?.let { expectedBreaks++ }
        expectedPattern.getIntegerArrayList("mid")?.let { expectedBreaks += it.size }
        expectedPattern.getIntegerArrayList("post")?.let { expectedBreaks++ }
        return expectedBreaks
    }
}
