package com.npaw.youbora.lib.core

/**
 * Builds the parameters of a request: the caller's params plus the non-null values that the
 * [getter] gives for [keys]. The [dynamicKeys] change during a view and are sent with every
 * ping or beat; the other keys are then only sent again when their value changed since the
 * last request, until [reset].
 */
open class RequestBuilder(
    private val getter: Getter,
    private val keys: List<String>,
    private val dynamicKeys: List<String>
) {
    private val lastSent = HashMap<String, String>()

    /**
     * Every key with a known value, with the caller's params on top.
     */
    fun buildParams(params: Map<String, String> = mutableMapOf()): Map<String, String> {
        return build(keys, params, false)
    }

    /**
     * The dynamic keys and the keys whose value changed since the last request, with the
     * caller's params on top.
     */
    protected fun buildDynamicParams(params: Map<String, String>): Map<String, String> {
        return build(keys, params, true)
    }

    fun reset() {
        synchronized(lastSent) { lastSent.clear() }
    }

    private fun build(keys: List<String>, params: Map<String, String>, onlyChanged: Boolean): Map<String, String> {
        val built = LinkedHashMap<String, String>()
        synchronized(lastSent) {
            for (key in keys) {
                val value = getter(key)?.toString() ?: continue
                if (!onlyChanged || key in dynamicKeys || lastSent[key] != value) {
                    built[key] = value
                    lastSent[key] = value
                }
            }
        }
        built.putAll(params)
        return built
    }
}
