/*
 * Robolectric tests of YouboraClient's session tracking against a local Collector that records
 * each request's path and parameters. Each client points at the collector's host over plain HTTP.
 * Arrivals are awaited in real time with waitFor, while the beat timer moves only as the main
 * looper is advanced. The tests cover the start request's parameters, beats, and a restart that
 * stops the old session and starts one with a new code. They also check that only the tracked
 * activity sends one background event, that a replaced video extension's playhead monitor stops,
 * and that a session used within five minutes, according to shared preferences, is not started
 * again.
 */
package com.npaw.youbora.lib

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import com.npaw.youbora.collector.Collector
import com.npaw.youbora.lib.video.VideoExtension
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The first request to path, waited for as waitFor waits. */
private fun Collector.await(path: String): Collector.Received {
    // Polls until some request has the path, then returns the first one. It fails with "timed out"
    // after 5 s.
    waitFor { requests.any { it.path == path } }
    return requests.first { it.path == path }
}

@RunWith(RobolectricTestRunner::class)
class SessionTrackingTest {
    private val collector = Collector()
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() = collector.start()

    @After fun tearDown() {
        collector.stop()
        // Clears the property the background test sets, so later tests build activities without
        // it.
        System.clearProperty("robolectric.createActivityContexts")
    }

    private fun newClient() = YouboraClient(ClientOptions().apply {
        accountCode = "demo"; host = collector.host; isAppHttps = false
    }, context)

    private fun paths() = collector.requests.map { it.path }

    @Test
    fun sessionStartsSendsBeatsAndRestartsWithANewCode() {
        // Memory used is (totalMem - availMem) / totalMem = (4 - 1) / 4 = 75%, which is sent as
        // "75.00 %".
        shadowOf(context.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 1; totalMem = 4 })
        val client = newClient()
        val start = collector.await("/infinity/session/start")
        assertNotNull(start)
        assertEquals("c1", start.params["code"])
        assertEquals("7.0.0-alpha1", start.params["libVersion"])
        assertEquals("75.00 %", start.params["memoryUsed"])

        // The beat timer runs on the main looper, every beatTime (30 s) of the fastdata answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        // The beat carries a diffTime parameter.
        assertNotNull(collector.await("/infinity/session/beat").params.get("diffTime"))

        // The restart must stop the old session under its code c1, send /data for the new account,
        // and start again with code c2 and username u2.
        client.restartSession(ClientOptions().apply {
            accountCode = "other"; host = collector.host; isAppHttps = false; userName = "u2"
        })
        assertNotNull(collector.await("/infinity/session/stop"))
        // Waits for the second start before taking the snapshot of requests.
        waitFor { paths().count { it == "/infinity/session/start" } == 2 }
        val requests = collector.requests
        assertEquals("c1", requests.first { it.path == "/infinity/session/stop" }.params["code"])
        assertEquals("other", requests.last { it.path == "/data" }.params["accountCode"])
        val restart = requests.last { it.path == "/infinity/session/start" }.params
        assertEquals("c2", restart["code"])
        assertEquals("u2", restart["username"])
    }

    @Test
    fun onlyTheTrackedActivityGoesToTheBackgroundAndOnce() {
        // Activities get a display, as on a device (the session reads the screen's resolution).
        System.setProperty("robolectric.createActivityContexts", "true")
        val client = newClient()
        val tracked = Robolectric.buildActivity(Activity::class.java).setup()
        // Set again, as each time the screen is opened.
        client.activity = tracked.get()
        client.activity = tracked.get()
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop().destroy()
        tracked.pause().stop()
        // The event is a marker: once it has arrived, the background count is taken.
        client.fireEvent("after")
        waitFor { collector.requests.any { it.params["name"] == "after" } }
        assertEquals(1, collector.requests.count { it.params["name"] == "background" })
    }

    @Test
    fun aReplacedExtensionsPlayheadMonitorStops() {
        val client = newClient()
        // Players whose playhead stands still; the first one has the tracking watch it.
        fun stalled() = object : VideoExtension<Unit>(Unit) { override fun getPlayhead() = 10.0 }
        val first = stalled()
        // Only the first extension has its monitor enabled and goes through start and join before
        // it is replaced.
        client.video.setExtension(first)
        first.onMonitorEnabled.invoke(true, false, 1000L)
        first.fireStart()
        first.fireJoin()
        client.video.setExtension(stalled())
        // After 3 s of looper time with the playhead fixed at 10.0, buffering is not flagged,
        // which shows the replaced extension's monitor no longer acts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(client.video.flags.isBuffering)
    }

    @Test
    fun aSessionUsedInTheLastFiveMinutesIsNotStartedAgain() {
        val prefs = context.getSharedPreferences("youbora", Context.MODE_PRIVATE)
        // lastUse holds milliseconds as a string, and commit() writes before the client reads it.
        // Sixty seconds ago falls within five minutes, so only /data and the event are sent, with
        // no start.
        prefs.edit().putString("lastUse", (System.currentTimeMillis() - 60_000).toString()).commit()
        newClient().fireEvent("recent")
        assertNotNull(collector.await("/infinity/session/event"))
        assertEquals(listOf("/data", "/infinity/session/event"), paths())

        // Six minutes ago falls beyond the limit, so a new client starts a session.
        prefs.edit().putString("lastUse", (System.currentTimeMillis() - 6 * 60_000).toString()).commit()
        newClient()
        assertNotNull(collector.await("/infinity/session/start"))
    }
}

/** Waits up to 5 s of real time for the condition. */
private fun waitFor(condition: () -> Boolean) {
    // The deadline is 5000 ms of wall time, polled every 20 ms. Passing it throws AssertionError,
    // which fails the calling test.
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}
