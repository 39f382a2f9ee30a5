/*
 * Tracks one playback session by turning named events from an extension or a playhead monitor into
 * guarded state changes on shared Flags and Chronos timers, then handing each accepted event to an
 * abstract hook that a subclass implements. Events enter through eventListener, which routes
 * "/infinity/video/..." names to the generic* methods. Each of these checks the flags, so repeated
 * or out-of-order events are dropped, and writes measured durations into params before calling its
 * hook. Start must come before join, and join before pause or buffer handling takes effect. get
 * answers adapter queries, preferring options over extension values.
 */
package com.npaw.youbora.lib.core

import com.npaw.youbora.lib.extension.Chronos
import com.npaw.youbora.lib.extension.Extension
import com.npaw.youbora.lib.extension.Flags
import com.npaw.youbora.lib.extension.PlayheadMonitor
import com.npaw.youbora.lib.utils.Log
import com.npaw.youbora.lib.utils.extensions.toJson

abstract class GenericTracking internal constructor(internal var options: GenericOptions): BaseTracking() {
    open val flags = Flags()

    internal var extension: Extension<*>? = null
        set(value) {
            // reset() runs before the field is assigned, so it detaches the callbacks from the
            // previous extension and stops and drops its monitor; swapping these lines would clear
            // the new extension's callbacks instead.
            reset()
            field = value
            value?.onEvent = onExtensionEvent
            // By now the field holds value, so this wires the new extension; when that extension
            // enables monitoring, a fresh PlayheadMonitor is built.
            extension?.onMonitorEnabled = onMonitorEnabled
        }

    /**
     * Window in milliseconds during which an identical error is suppressed.
     */
    private val errorSkipInterval = 5000
    /**
     * Last error's code, message and time; the zero time lets the first error through, since 0 +
     * 5000 is below any current clock.
     */
    private var error: Triple<String, String, Long> = Triple("", "", 0)

    internal var monitor: PlayheadMonitor? = null
    internal open var chronos = Chronos()

    internal open fun reset() {
        monitor?.stop()
        monitor = null
        extension?.onEvent = null
        extension?.onMonitorEnabled = null
    }

    // region EVENTS
    internal open fun eventListener(
        event: String,
        params: MutableMap<String,String> = mutableMapOf(),
        convert: Boolean = false
    ) {
        // Unknown event names are ignored, and convert only matters for bufferBegin.
        when (event) {
            "/infinity/video/start" -> genericStart(params)
            "/infinity/video/bufferBegin" -> genericBufferBegin(convert, params)
            "/infinity/video/joinTime" -> genericJoin(params)
            "/infinity/video/stop" -> genericStop(params)
            "/infinity/video/pause" -> genericPause(params)
            "/infinity/video/resume" -> genericResume(params)
            "/infinity/video/bufferUnderrun" -> genericBufferEnd(params)
            "/infinity/video/error" -> genericError(params)
        }
    }

    internal abstract fun join(params: Map<String, String> = mutableMapOf())
    internal abstract fun start(params: Map<String, String>)
    internal abstract fun bufferEnd(params: Map<String, String> = mutableMapOf())
    internal abstract fun bufferBegin(params: Map<String, String> = mutableMapOf())
    internal abstract fun resume(params: Map<String, String> = mutableMapOf())
    internal abstract fun error(params: Map<String, String>)
    internal abstract fun stop(params: Map<String, String> = mutableMapOf())
    internal abstract fun pause(params: Map<String, String>)

    // region COMMUNICATION
    internal val onExtensionEvent: (String, MutableMap<String, String>, Boolean) -> Unit by lazy {
        { event, params, convert ->
            eventListener(event, params, convert)
        }
    }

    /**
     * Feeds the monitor its readings: playhead is null without an extension, and playrate is 0.0
     * while paused.
     */
    internal val onPlayheadAndPlayrate: () -> Pair<Double?, Double> by lazy {
        {
            Pair(
                extension?.playhead,
                playrate
            )
        }
    }

    internal val onMonitorEvent: (String) -> Unit by lazy {
        { event ->
            eventListener(event)
        }
    }

    /**
     * The monitor is only built here; genericJoin is what starts it.
     */
    internal val onMonitorEnabled: (Boolean, Boolean, Long) -> Unit by lazy {
        { bufferEnabled, seekEnabled, interval ->
            monitor = PlayheadMonitor(
                onMonitorEvent,
                onPlayheadAndPlayrate,
                flags,
                bufferEnabled,
                seekEnabled,
                interval
            )
        }
    }

    // region IMPLEMENTATIONS
    internal open fun genericStart(params: MutableMap<String, String>) {
        // takeIf yields null once started, so a repeated start does nothing; starting the join
        // timer here makes joinDuration span start to join.
        flags.isStarted.takeIf { !it }?.also {
            flags.isStarted = true

            chronos.join.start()
            chronos.total.start()

            start(params)
        }
    }

    internal open fun genericJoin(params: MutableMap<String, String>) {
        if (flags.isStarted && !flags.isJoined) {
            monitor?.start()
            params["joinDuration"] = chronos.join.stop().toString()
            flags.isJoined = true

            join(params)
        }
    }

    internal open fun genericPause(params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isJoined) {
            // Pausing while buffering closes the buffer first, so bufferEnd fires before pause;
            // because the same map is reused, pause also receives bufferDuration.
            if (flags.isBuffering) {
                genericBufferEnd(params)
            }
            if (!flags.isPaused) {
                flags.isPaused = true
                chronos.pause.start()

                pause(params)
            }
        }
    }

    internal open fun genericResume(params: MutableMap<String, String>) {
        if (flags.isPaused) {
            flags.isPaused = false
            params["pauseDuration"] = chronos.pause.stop().toString()

            monitor?.skipNextTick()

            resume(params)
        }
    }

    internal open fun genericBufferBegin(
        convert: Boolean = false,
        params: MutableMap<String, String> = mutableMapOf()
    ) {
        if (flags.isJoined && !flags.isBuffering) {
            // During a seek, a buffer is ignored unless convert is set. If it is set, the seek
            // timer is copied into the buffer timer, so time already counted since the seek began
            // becomes buffer time, and seeking is cleared.
            if (flags.isSeeking) {
                if (!convert) return else {
                    Log.notice("Converting seek to buffer")
                    chronos.buffer = chronos.seek.clone()
                    chronos.seek.reset()
                    flags.isSeeking = false
                }
            } else chronos.buffer.start()

            flags.isBuffering = true

            bufferBegin(params)
        }
    }

    internal open fun genericBufferEnd(params: MutableMap<String, String>) {
        if (flags.isJoined && flags.isBuffering) {
            flags.isBuffering = false
            // The stop() result becomes the bufferDuration string passed to the hook.
            params["bufferDuration"] = chronos.buffer.stop().toString()

            monitor?.skipNextTick()

            bufferEnd(params)
        }
    }

    internal open fun genericStop(params: MutableMap<String, String> = mutableMapOf()) {
        if (flags.isStarted) {
            monitor?.stop()
            // The pause, buffer and seek timers are only stopped, not reset, before the stop hook
            // runs, so it can still read their values. They are reset afterwards, ready for the
            // next session.
            flags.reset()

            chronos.total.stop()
            chronos.join.reset()
            chronos.pause.stop()
            chronos.buffer.stop()
            chronos.seek.stop()

            stop(params)

            chronos.pause.reset()
            chronos.buffer.reset()
            chronos.seek.reset()
        }
    }

    internal open fun genericError(params: MutableMap<String, String>) {
        val now = System.currentTimeMillis()

        val errorCode = params["errorCode"] ?: "Failure"
        val message = params["msg"] ?: "Failure"

        // Only send an error event if the current error is repeated after 5 seconds or it was
        // a new error
        if (error.third + errorSkipInterval < now || error.first != errorCode || error.second != message) {
            error(params)
        }
        error = Triple(errorCode, message, now)
    }

    // region ADAPTER CALLBACKS
    override fun get(key: String): Any? {
        // Options values win over extension values, and each ad key shares its source with the
        // matching content key; bitrate is null while paused.
        return when (key) {
            "bitrate" -> if (flags.isPaused) null else options.bitrate ?: extension?.bitrate
            "mediaDuration" -> options.duration ?: extension?.duration
            "adDuration" -> options.duration ?: extension?.duration
            "adTitle" -> options.title ?: extension?.title
            "title" -> options.title ?: extension?.title
            "adResource" -> options.resource ?: extension?.resource
            "mediaResource" -> options.resource ?: extension?.resource
            "mediaHeight" -> options.mediaHeight ?: extension?.mediaHeight
            "mediaWidth" -> options.mediaWidth ?: extension?.mediaWidth
            "playerVersion" -> extension?.playerVersion
            "adPlayerVersion" -> extension?.playerVersion
            "playrate" -> playrate
            "adExtensionVersion" -> extension?.version
            "pluginVersion" -> extension?.version
            "playhead" -> extension?.playhead
            "adPlayhead" -> extension?.playhead
            "adProperties" -> toJson(options.metadata)
            "properties" -> toJson(options.metadata)
            else -> null
        }
    }

    /**
     * 0.0 while paused; otherwise the extension's playrate, falling back to 1.0 when there is no
     * extension or it reports none.
     */
    internal val playrate: Double
        get() = if (flags.isPaused) 0.0 else extension?.playrate ?: 1.0
}
