package com.npaw.youbora.lib.communication

import java.net.URLEncoder

/**
 * One request to the collector.
 *
 * @param host host to send to; null means the host the fastdata answer named
 * @param service the path of the request, e.g. "/infinity/video/start"
 * @param params the query parameters
 */
class Request(val host: String?, val service: String, val params: Map<String, String>) {

    /**
     * The request's URL, e.g. "http://host/infinity/video/start?code=c1&playhead=1.5".
     */
    fun getUrl(https: Boolean): String {
        val query = params.entries.joinToString("&") {
            encode(it.key) + "=" + encode(it.value)
        }
        return (if (https) "https://" else "http://") + host + service +
            if (query.isEmpty()) "" else "?$query"
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
