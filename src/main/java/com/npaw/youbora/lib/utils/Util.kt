package com.npaw.youbora.lib.utils

object Util {
    /** The current time, in epoch milliseconds. */
    fun getNow(): Long = System.currentTimeMillis()
}
