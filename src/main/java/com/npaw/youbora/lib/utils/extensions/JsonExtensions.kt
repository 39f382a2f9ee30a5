package com.npaw.youbora.lib.utils.extensions

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The JSON object as a bundle: nested objects become bundles, arrays of whole numbers integer
 * lists and other arrays string lists.
 */
@Throws(JSONException::class)
fun JSONObject.toBundle(): Bundle {
    val bundle = Bundle()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        when (val value = get(key)) {
            is JSONObject -> bundle.putBundle(key, value.toBundle())
            is JSONArray -> putArray(bundle, key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Number -> bundle.putDouble(key, value.toDouble())
            JSONObject.NULL -> bundle.putString(key, null)
            else -> bundle.putString(key, value.toString())
        }
    }
    return bundle
}

private fun putArray(bundle: Bundle, key: String, array: JSONArray) {
    val values = (0 until array.length()).map { array.get(it) }
    if (values.all { it is Int }) {
        bundle.putIntegerArrayList(key, ArrayList(values.map { it as Int }))
    } else {
        bundle.putStringArrayList(key, ArrayList(values.map { it.toString() }))
    }
}

/**
 * The map as a JSON object string, e.g. {"a":"1"}.
 */
fun <V> Map<out String, V>.stringify(): String = JSONObject(this as Map<*, *>).toString()
