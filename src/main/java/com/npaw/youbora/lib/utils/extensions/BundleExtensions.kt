@file:Suppress("DEPRECATION") // Bundle.get, the only untyped read, is what these helpers need
package com.npaw.youbora.lib.utils.extensions

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

/*
 * Typed reads that give null for an absent key (or a value of another kind), so that options
 * keep their defaults, and the conversions of bundles into JSON for the requests.
 */

fun Bundle.getBooleanIfContained(key: String): Boolean? = get(key) as? Boolean

fun Bundle.getDoubleIfContained(key: String): Double? = (get(key) as? Number)?.toDouble()

fun Bundle.getIntIfContained(key: String): Int? = (get(key) as? Number)?.toInt()

fun Bundle.getLongIfContained(key: String): Long? = (get(key) as? Number)?.toLong()

/**
 * The bundle as a JSON object, or null when it is empty.
 */
fun toJson(bundle: Bundle): Any? = if (bundle.isEmpty) null else bundleToJsonObject(bundle)

/**
 * The bundle as a JSON object, or null when it is empty.
 */
@JvmName("bundleToJson")
fun Bundle.toJson(): Any? = toJson(this)

/**
 * The metrics as a JSON object of name to value, or null when there are none.
 */
fun Bundle.formatMetrics(): JSONObject? = if (isEmpty) null else bundleToJsonObject(this)

private fun bundleToJsonObject(bundle: Bundle): JSONObject {
    val json = JSONObject()
    for (key in bundle.keySet()) {
        json.put(key, toJsonValue(bundle.get(key)))
    }
    return json
}

private fun toJsonValue(value: Any?): Any? = when (value) {
    null -> JSONObject.NULL
    is Bundle -> bundleToJsonObject(value)
    is Collection<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it)) } }
    is Array<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it)) } }
    is Number, is Boolean, is String -> value
    else -> value.toString()
}
