/*
 * Infers buffers and seeks from how far the playhead moves between timer ticks, and sends the
 * matching service paths to onEvent. The flags are only read here.
 */
package com.npaw.youbora.lib.extension

import com.npaw.youbora.lib.utils.Timer
import kotlin.math.abs

/**
 * Watches the playhead every [intervalMs] and reports buffers (the playhead stalls) and seeks
 * (the playhead jumps) for players that do not report them.
 */
class PlayheadMonitor(
    private val onEvent: (String) -> Unit,
    private val playheadAndRate: () -> Pair<Double?, Double>,
    private val flags: Flags,
    private val bufferEnabled: Boolean,
    private val seekEnabled: Boolean,
    private val intervalMs: Long
) {
    private var lastPlayhead: Double? = null
    @Volatile private var skipTick = false
    private val timer = Timer({ progress() }, intervalMs)

    fun start() {
        lastPlayhead = null
        timer.start()
    }

    fun stop() {
        timer.stop()
    }

    /** The next tick only records the playhead. */
    fun skipNextTick() {
        skipTick = true
    }

    private fun progress() {
        val (playhead, rate) = playheadAndRate()
        val last = lastPlayhead
        lastPlayhead = playhead
        // The first tick after start, a null playhead or a skip request only records the playhead.
        if (skipTick || playhead == null || last == null) {
            skipTick = false
            return
        }
        // The playhead is already recorded, so a pause ends without a false jump.
        if (flags.isPaused) return

        val moved = abs(playhead - last) * 1000
        // With intervalMs 1000 and rate 1, a move over 2000 ms counts as a seek and one under 500
        // ms as a buffer; rate 0 makes any move a seek.
        val expected = intervalMs * rate
        if (seekEnabled && !flags.isSeeking && moved > expected * 2) {
            onEvent("/infinity/video/seekBegin")
            onEvent("/infinity/video/seek")
        } else if (bufferEnabled && !flags.isSeeking) {
            if (!flags.isBuffering && moved < expected * 0.5) {
                onEvent("/infinity/video/bufferBegin")
            } else if (flags.isBuffering && moved >= expected * 0.5) {
                onEvent("/infinity/video/bufferUnderrun")
            }
        }
    }
}
