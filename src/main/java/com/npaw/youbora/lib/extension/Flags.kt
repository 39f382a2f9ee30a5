package com.npaw.youbora.lib.extension

/**
 * State of a view: started, joined, and whether it is paused, buffering or seeking.
 */
class Flags {
    @Volatile var isStarted = false
    @Volatile var isJoined = false
    @Volatile var isPaused = false
    @Volatile var isBuffering = false
    @Volatile var isSeeking = false

    fun reset() {
        isStarted = false
        isJoined = false
        isPaused = false
        isBuffering = false
        isSeeking = false
    }
}
