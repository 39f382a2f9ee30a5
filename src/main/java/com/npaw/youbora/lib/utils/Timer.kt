package com.npaw.youbora.lib.utils

import android.os.Handler
import android.os.Looper

/**
 * Calls [callback] on the main thread every interval, from [start] until [stop]. The first call
 * comes one interval after start.
 */
class Timer(private val callback: () -> Unit, intervalMs: Long) {
    @Volatile private var interval = intervalMs
    @Volatile private var running = false
    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            callback()
            if (running) handler.postDelayed(this, interval)
        }
    }

    fun start() {
        if (running) return
        running = true
        handler.postDelayed(tick, interval)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    /**
     * A running timer is rescheduled, so the next call comes one new interval from now.
     */
    fun setInterval(intervalMs: Long) {
        interval = intervalMs
        if (running) {
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, intervalMs)
        }
    }
}
