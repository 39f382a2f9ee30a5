package com.npaw.youbora.lib.utils

/**
 * Logging of the tracking library.
 */
object Log {
    private const val TAG = "Youbora"

    fun notice(message: String) {
        android.util.Log.i(TAG, message)
    }
}
