package com.npaw.youbora.lib.communication

import org.json.JSONException
import org.json.JSONObject

/**
 * Turns the fastdata answer into a [FastdataConfig], and completes each request with the host
 * and view code of that answer. Until an answer is in, requests must wait ([isBlocking]).
 */
class Transform {

    /**
     * The collector's answer to the fastdata request.
     *
     * @param host where the requests of this session go
     * @param code the session code, sent with every request
     * @param pingTime seconds between pings
     * @param beatTime seconds between session beats
     */
    class FastdataConfig(val host: String, val code: String, val pingTime: Int, val beatTime: Int)

    @Volatile var config: FastdataConfig? = null
        private set

    val isBlocking: Boolean
        get() = config == null

    /**
     * Reads an answer like {"host":"127.0.0.1:8080","code":"c1","pingTime":5,"beatTime":30}.
     * A missing pingTime or beatTime gives 5 and 30 seconds.
     *
     * @throws JSONException when the answer is not of that form
     */
    @Throws(JSONException::class)
    fun parse(response: String): FastdataConfig {
        val json = JSONObject(response)
        val parsed = FastdataConfig(
            json.getString("host"),
            json.getString("code"),
            json.optInt("pingTime", 5),
            json.optInt("beatTime", 30)
        )
        config = parsed
        return parsed
    }

    /** Forgets the answer, so requests wait for the next one. */
    fun clear() {
        config = null
    }

    /**
     * The request with the answer's host (unless it names its own) and code.
     */
    fun transform(request: Request): Request {
        val current = config ?: return request
        return Request(request.host ?: current.host, request.service,
            request.params + ("code" to current.code))
    }
}
