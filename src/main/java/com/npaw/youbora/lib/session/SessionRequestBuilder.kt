/*
 * Keys of the session requests; the beat keys are part of KEYS, so full requests send them too.
 */
package com.npaw.youbora.lib.session

import com.npaw.youbora.lib.core.Getter
import com.npaw.youbora.lib.core.RequestBuilder

/**
 * Parameters of the session requests. Beats carry the values that change during a session.
 */
@ExperimentalSessionApi
class SessionRequestBuilder(getter: Getter) : RequestBuilder(getter, KEYS, BEAT_KEYS) {

    fun buildBeatParams(params: MutableMap<String, String>): Map<String, String> {
        // Beat keys are sent on every call; the other keys only when their value changed since the
        // last request or reset.
        return buildDynamicParams(params)
    }

    companion object {
        private val BEAT_KEYS = listOf(
            "memoryUsed", "heapMemoryUsed", "totalHeapMemory", "connectionType", "sessionMetrics"
        )

        /**
         * BEAT_KEYS come first, so beat values lead the order of the built parameters.
         */
        private val KEYS = BEAT_KEYS + listOf(
            "appName", "appReleaseVersion", "anonymousUser", "ip", "isp", "userType", "username",
            "email", "obfuscateIp", "deviceResolution", "deviceInfo", "threads", "timeZone",
            "language", "packageName", "libVersion", "maxHeapMemory", "totalMemory"
        )
    }
}
