@file:JvmName("YouboraClientKt")
package com.npaw.youbora.lib

import com.npaw.youbora.lib.session.SessionTracking
import com.npaw.youbora.lib.video.VideoTracking

/** Milliseconds between pings; setting it retimes a running ping timer. */
internal var VideoTracking.pingTime: Long
    get() = pingInterval
    set(value) = setPingTime(value)

/** Milliseconds between session beats; setting it retimes a running beat timer. */
internal var SessionTracking.beatTime: Long
    get() = beatInterval
    set(value) = setBeatTime(value)
