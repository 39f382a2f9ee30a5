package com.npaw.youbora.lib.extension

import com.npaw.youbora.lib.utils.Util

/**
 * Measures one duration in milliseconds. While paused, time does not count.
 */
class Chrono {
    private var startTime: Long? = null
    private var stopTime: Long? = null
    private var pauseTime: Long? = null
    private var pausedTotal: Long = 0

    fun start() {
        startTime = Util.getNow()
        stopTime = null
        pauseTime = null
        pausedTotal = 0
    }

    /**
     * Stops the chrono and gives the time measured, or 0 when it was not running.
     */
    fun stop(): Long {
        if (startTime == null || stopTime != null) return 0
        resume()
        stopTime = Util.getNow()
        return getDeltaTime(false)
    }

    fun pause() {
        if (startTime != null && stopTime == null && pauseTime == null) pauseTime = Util.getNow()
    }

    fun resume() {
        pauseTime?.let {
            pausedTotal += Util.getNow() - it
            pauseTime = null
        }
    }

    fun reset() {
        startTime = null
        stopTime = null
        pauseTime = null
        pausedTotal = 0
    }

    /**
     * The time measured so far, 0 when never started.
     * @param stop also stops the chrono
     */
    fun getDeltaTime(stop: Boolean = true): Long {
        if (stop) return stop()
        val start = startTime ?: return 0
        val end = stopTime ?: Util.getNow()
        val paused = pausedTotal + (pauseTime?.let { end - it } ?: 0)
        return end - start - paused
    }

    fun clone(): Chrono {
        val copy = Chrono()
        copy.startTime = startTime
        copy.stopTime = stopTime
        copy.pauseTime = pauseTime
        copy.pausedTotal = pausedTotal
        return copy
    }
}

/**
 * The chronos of a view. Buffer and seek can take over each other's running time.
 */
class Chronos {
    val join = Chrono()
    val total = Chrono()
    val pause = Chrono()
    var buffer = Chrono()
    var seek = Chrono()
    val adViewability = Chrono()

    /** Closed periods in which an ad was viewed, in milliseconds. */
    val adViewedPeriods: MutableList<Long> = mutableListOf()
}
