package com.npaw.youbora.lib.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Values the library keeps on disk between runs. Until [init] runs (storage disabled), nothing is
 * stored and every read gives null.
 */
object SharedPrefs {
    private const val NAME = "youbora"

    @Volatile private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    fun getString(key: String): String? = prefs?.getString(key, null)
}
