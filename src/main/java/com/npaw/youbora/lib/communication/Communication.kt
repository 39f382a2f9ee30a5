package com.npaw.youbora.lib.communication

import com.npaw.youbora.lib.ClientOptions
import com.npaw.youbora.lib.utils.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Sends the requests to the collector, in order, on a worker thread. The first request makes it
 * ask the host of the options for the fastdata answer (host, code, ping and beat times);
 * requests wait in a queue until that answer is in, then [onDone] gets it and [processRequests]
 * sends them. Asking at the first request, not at construction, lets the owner finish building
 * before [onDone] can come.
 */
class Communication(
    internal var options: ClientOptions,
    private val onDone: (Transform.FastdataConfig) -> Unit
) {
    private val transform = Transform()
    private val pending = ArrayList<Request>()

    /** One thread, which ends when idle. */
    private val worker = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())

    /** A fastdata request is on its way, or answered. */
    private var asked = false

    /**
     * Asks for a new fastdata answer. Requests sent from now on wait for it.
     */
    fun newData() {
        synchronized(this) {
            transform.clear()
            asked = true
        }
        val request = Request(options.host, "/data", mapOf(
            "accountCode" to (options.accountCode ?: ""),
            "libVersion" to "7.0.0-alpha1"
        ))
        worker.execute {
            try {
                val answer = get(request)
                val config = synchronized(this) { transform.parse(answer) }
                Log.notice("Fastdata received: host ${config.host}, code ${config.code}")
                onDone(config)
            } catch (e: Exception) {
                Log.notice("Fastdata request failed: $e")
                // The next request asks again.
                synchronized(this) { asked = false }
            }
        }
    }

    /**
     * Sends the request, or keeps it until the fastdata answer is in.
     */
    fun sendRequest(request: Request) {
        val first = synchronized(this) {
            pending.add(request)
            (!asked).also { asked = true }
        }
        if (first) newData() else processRequests()
    }

    /**
     * Sends the waiting requests, once the fastdata answer is in.
     */
    fun processRequests() {
        synchronized(this) {
            if (transform.isBlocking) return
            for (request in pending) {
                val ready = transform.transform(request)
                worker.execute {
                    try {
                        get(ready)
                    } catch (e: IOException) {
                        Log.notice("Request ${ready.service} failed: $e")
                    }
                }
            }
            pending.clear()
        }
    }

    @Throws(IOException::class)
    private fun get(request: Request): String {
        val connection = URL(request.getUrl(options.isAppHttps)).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for ${request.service}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
