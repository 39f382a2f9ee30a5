/*
 * Tracks one video view by turning each lifecycle callback (start, join, pause, resume, buffer,
 * seek, error, stop) into an event name and a parameter map. The map comes from
 * VideoRequestBuilder, and the pair is handed to onEventListener with the service "videoTracking".
 * The ping timer is started by start and stopped by stop, and while it runs it sends ping
 * parameters. The get operator answers keys first from the parent, then from videoOptions, and
 * falls back to the player extension. Ad breaks pause the view or its join chronometer, page
 * navigation stops the view, and option lists matched against errorCode decide whether an error is
 * ignored, reported or ends the view.
 */
package com.npaw.youbora.lib.video

import com.npaw.youbora.lib.core.GenericTracking
import com.npaw.youbora.lib.utils.Log
import com.npaw.youbora.lib.utils.Timer
import com.npaw.youbora.lib.utils.extensions.formatMetrics
import com.npaw.youbora.lib.utils.extensions.toJson
import org.json.JSONObject

/**
 * Every outgoing event goes through onEventListener as (event, params, service), so this class
 * never sends anything itself.
 */
open class VideoTracking internal constructor(
    private val onEventListener: ((event: String, params: Map<String, String>, service: String) -> Unit)
) : GenericTracking(VideoOptions()) {

    /**
     * Player extension for the plugin logic.
     */
    val videoExtension: VideoExtension<*>?
        get() = extension?.let { it as VideoExtension<*> }

    /**
     * Options subclass for the specific plugin.
     */
    val videoOptions: VideoOptions
        get() = options as VideoOptions

    internal var lastBytes: Int = 0
    /**
     * Builds the parameters for every event and for pings; stop resets it after the stop event has
     * been sent.
     */
    internal var builder: VideoRequestBuilder = VideoRequestBuilder(getterCallback)

    internal var pingInterval: Long = 5000
    /**
     * The timer receives pingInterval once, at construction, so a later interval change must go
     * through setPingTime.
     */
    internal var pingTimer: Timer = Timer({
        onEventListener("/infinity/video/ping", builder.buildPingParams(), "videoTracking")
    }, pingInterval)

    /**
     * Sets the metadata object and the extension.
     * @param ext The VideoExtension extension.
     * @param metadata The corresponding plugin's metadata object.
     */
    @JvmOverloads
    fun setExtension(ext: VideoExtension<*>, metadata: VideoOptions? = null) {
        // Options are only replaced when metadata is non-null, so the default null keeps the
        // current options while still swapping the extension.
        metadata?.let { options = it }
        extension = ext
    }

    fun setOptions(options: VideoOptions) {
        this.options = options
    }

    override fun reset() {
        // Besides the generic reset, only lastBytes is cleared here.
        super.reset()
        lastBytes = 0
    }

    override fun eventListener(event: String, params: MutableMap<String, String>, convert: Boolean) {
        // The parent handles the event first; only these four names get video handling, and
        // "fatalError" is routed as a fatal error.
        super.eventListener(event, params, convert)
        when (event) {
            "/infinity/video/seekBegin" -> seekBegin(convert, params)
            "/infinity/video/seek" -> seekEnd(params)
            "fatalError" -> videoError(params, true)
            "/infinity/video/event" -> invokeVideoEventListener(event, params)
        }
    }

    override fun start(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/start", params)
        // The timer starts only after the start event has been sent, so no ping goes out before
        // it.
        pingTimer.start()
    }

    override fun error(params: Map<String, String>) {
        videoError(params)
    }

    internal fun videoError(params: Map<String, String>, fatal: Boolean = false) {
        // Ignored errors return before reporting, so they neither send an error event nor stop the
        // view.
        if (shouldIgnoreError(params)) return

        onEventListener(
            "/infinity/video/error",
            builder.buildParams(params),
            "videoTracking"
        )

        // A fatal error stops the view unless its errorCode contains an errorsNonFatal entry, and
        // the match is by substring. For example, the entry "4" matches the code "404", so the
        // error is reported but the view keeps running.
        if (fatal) {
            videoOptions.errorsNonFatal?.forEach { nonFatalError ->
                if (params["errorCode"]?.contains(nonFatalError) == true) {
                    return
                }
            }
            genericStop(params.toMutableMap())
        } else if (fatal.not()) {
            // A non-fatal error stops the view only when its code contains an errorsFatal entry;
            // the return after the first match makes genericStop run once.
            videoOptions.errorsFatal?.forEach { fatalError ->
                if (params["errorCode"]?.contains(fatalError) == true) {
                    genericStop(params.toMutableMap())
                    return
                }
            }
        }
    }

    override fun join(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/joinTime", params)
    }

    override fun pause(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/pause", params)
    }

    override fun resume(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/resume", params)
    }

    override fun bufferBegin(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/bufferBegin", params)
    }

    override fun bufferEnd(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/bufferUnderrun", params)
    }

    /**
     * A null errorCode or a null errorsIgnore list gives false, so the error is not ignored.
     */
    internal fun shouldIgnoreError(params: Map<String, String>): Boolean {
        videoOptions.errorsIgnore?.forEach { ignoreError ->
            if (params["errorCode"]?.contains(ignoreError) == true) {
                return true
            }
        }
        return false
    }

    internal open fun adEventListener(event: String) {
        when (event) {
            "/infinity/video/adBreakStart" -> adBreakStart()
            "/infinity/video/adBreakStop" -> adBreakStop()
        }
    }

    internal fun seekBegin(convert: Boolean = true, params: Map<String, String> = mutableMapOf()) {
        // Runs only for a joined view that is not already seeking, so repeated seekBegin calls
        // send one event.
        if (flags.isJoined && flags.isSeeking.not()) {
            if (flags.isBuffering) {
                // When convert is false, a seek during buffering is dropped and buffering goes on
                // being measured.
                if (!convert) {
                    return
                }
                Log.notice("Converting current buffer to seek")
                // The buffer chronometer is copied into the seek one, so time already spent
                // buffering counts as seek time and not as buffer time.
                chronos.seek = chronos.buffer.clone()
                chronos.buffer.reset()
                flags.isBuffering = false
            } else {
                chronos.seek.start()
            }

            flags.isSeeking = true
            invokeVideoEventListener("/infinity/video/seekBegin", params)
        }
    }

    internal fun seekEnd(params: MutableMap<String, String> = mutableMapOf()) {
        // Without a prior seekBegin nothing is sent; seekDuration is whatever chronos.seek.stop()
        // returns, as a string.
        if (flags.isJoined && flags.isSeeking) {
            flags.isSeeking = false
            params["seekDuration"] = chronos.seek.stop().toString()
            invokeVideoEventListener("/infinity/video/seek", params)

            // The call is skipped when monitor is null.
            monitor?.skipNextTick()
        }
    }

    override fun stop(params: Map<String, String>) {
        invokeVideoEventListener("/infinity/video/stop", params)
        // The stop event is built before builder.reset(), so it still carries the view's current
        // values.
        pingTimer.stop()
        builder.reset()
    }

    internal fun invokeVideoEventListener(event: String, params: Map<String, String>) {
        onEventListener(event, builder.buildParams(params), "videoTracking")
    }

    internal open fun sessionEventListener(event: String) {
        when (event) {
            "/infinity/session/nav" -> {
                // Trigger a stop when page is navigated
                Log.notice("Navigating while video view is active, closing it.")
                genericStop()
            }
        }
    }

    internal fun adBreakStart() {
        // After join, an ad pauses the whole view unless it is already paused. Between start and
        // join, only the join chronometer is paused, as its log line says.
        if (flags.isJoined && flags.isPaused.not()) {
            Log.notice("Pausing the video tracking, ad break started.")
            genericPause()
        } else if (flags.isJoined.not() && flags.isStarted) {
            Log.notice("Pausing join time count, ad break started")
            chronos.join.pause()
        }
    }

    internal fun adBreakStop() {
        // Only the join chronometer is resumed here; a pause made by adBreakStart on a joined view
        // is not undone by this method.
        if (flags.isJoined.not() && flags.isStarted) {
            Log.notice("Resuming join time count, ad break ended")
            chronos.join.resume()
        }
    }

    override operator fun get(key: String): Any? {
        // Any non-null value from the parent wins over every key below.
        val value = super.get(key)
        if (value != null) return value

        // Options take precedence over the extension wherever both supply a key; keys match the
        // exact strings written, including "througput".
        return when (key) {
            "contentId" -> videoOptions.id
            "contentType" -> videoOptions.type
            "audioCodec" -> videoOptions.audioCodec ?: videoExtension?.audioCodec
            "videoCodec" -> videoOptions.videoCodec ?: videoExtension?.videoCodec
            "cdn" -> videoOptions.cdn
            "cdnDownloadedTraffic" -> videoExtension?.cdnTraffic
            "parsedResource" -> videoExtension?.currentSegmentUrl
            "p2pDownloadedTraffic" -> videoExtension?.p2pTraffic
            "uploadTraffic" -> videoExtension?.uploadTraffic
            "totalBytes" -> videoOptions.totalBytes ?: videoExtension?.totalBytes
            "genre" -> videoOptions.genre
            "contentLanguage" -> videoOptions.language ?: videoExtension?.language
            "subtitles" -> videoOptions.subtitles ?: videoExtension?.subtitles
            "contractedResolution" -> videoOptions.contractedResolution
            "imdbID" -> videoOptions.imdbId
            "gracenoteID" -> videoOptions.gracenoteId
            "drm" -> videoOptions.drm ?: videoExtension?.drm
            "containerFormat" -> videoOptions.containerFormat
            "codecProfile" -> videoOptions.codecProfile
            "codecSettings" -> videoOptions.codecSettings.toJson()
            "package" -> videoOptions.mediaPackage
            "channel" -> videoOptions.channel
            "saga" -> videoOptions.saga
            "tvshow" -> videoOptions.tvShow
            "season" -> videoOptions.season
            "titleEpisode" -> videoOptions.episodeTitle
            "transactionCode" -> videoOptions.transactionCode
            "program" -> videoOptions.program
            "througput" -> {
                // Throughput and fps are reported as null while the view is paused.
                if (flags.isPaused.not()) {
                    videoOptions.throughput ?: videoExtension?.throughput
                } else null
            }
            "fps" -> {
                if (flags.isPaused.not()) videoOptions.fps ?: videoExtension?.fps
                else null
            }
            "price" -> videoOptions.price
            "cost" -> videoOptions.cost
            "playbackType" ->
                videoOptions.playbackType ?: this.isLive?.let { if (it) "Live" else "VoD" }
            "playerWidth" -> videoOptions.playerWidth ?: videoExtension?.playerWidth
            "playerHeight" -> videoOptions.playerHeight ?: videoExtension?.playerHeight
            "latency" -> this.latency
            "live" -> this.isLive
            "customDimensions" -> videoOptions.customDimensions.toJson()
            "metrics" -> this.metrics
            "droppedFrames" -> videoExtension?.droppedFrames
            else -> null
        }
    }

    private val latency: Double?
    get() {
        var value: Double? = null
        // Latency is read only when isLive is exactly true; false or null gives null.
        if (this.isLive == true) value = videoExtension?.latency
        return value
    }

    private val metrics: JSONObject?
        get() {
            // A non-empty options metrics map is used in full; only an empty one falls back to the
            // extension's metrics.
            return if (!videoOptions.metrics.isEmpty()) {
                videoOptions.metrics.formatMetrics()
            } else {
                videoExtension?.metrics?.formatMetrics()
            }
        }

    internal open fun setPingTime(time: Long) {
        pingInterval = time
        // The field and the running timer are updated together; changing pingInterval alone would
        // leave the timer's interval unchanged.
        pingTimer.setInterval(time)
    }

    internal val isLive: Boolean?
        get() = videoOptions.isLive ?: videoExtension?.isLive
}
