package com.npaw.youbora.lib6.akamai.video

import android.content.Intent
import android.os.Looper
import com.akamai.amp.media.LoopbackHttp
import com.akamai.amp.media.VideoPlayerContainer
import com.akamai.amp.media.VideoPlayerViewExo
import com.akamai.amp.media.elements.MediaResource
import com.akamai.ampdemoui.MainActivity
import com.akamai.ampdemoui.R
import com.akamai.exoplayer2.host.MediaInfo
import com.npaw.youbora.collector.Collector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** The demo joins the client and this adapter; the player's events become the client's requests. */
@RunWith(RobolectricTestRunner::class)
class AkamaiAdapterTest {
    private val collector = Collector()
    @get:Rule val media = LoopbackHttp()
    private lateinit var url: String

    @Before
    fun setUp() {
        // Activities get a display, as on a device (the session reads the screen's resolution).
        System.setProperty("robolectric.createActivityContexts", "true")
        collector.start()
        media.put("/video.mp4", ByteArray(4))
        url = media.describe("/video.mp4", MediaInfo.vod(600_000).video(800_000, 640, 360))
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.createActivityContexts")
        collector.stop()
    }

    private fun launch(streamUrl: String): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_URL, streamUrl)
            .putExtra("accountCode", "demo").putExtra("host", collector.host).putExtra("app.https", false)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun player(activity: ActivityController<MainActivity>) =
        activity.get().findViewById<VideoPlayerContainer>(R.id.playerViewCtrl)!!.videoPlayer as VideoPlayerViewExo

    /** The play request that play() makes once the licence check passes, and the playback after it. */
    private fun play(player: VideoPlayerViewExo, streamUrl: String) {
        player.setMediaResource(MediaResource(streamUrl, null))
        player.fireEvent(22)
        player.preparePlayback()
        player.resume()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for the collector to receive count requests to path, while the main looper runs (and plays). */
    private fun await(path: String, count: Int = 1) {
        val end = System.currentTimeMillis() + 10_000
        while (collector.requests.count { it.path == path } < count) {
            assertTrue(path, System.currentTimeMillis() < end)
            idle(100)
            Thread.sleep(20)
        }
    }

    @Test
    fun playbackEventsBecomeRequests() {
        val activity = launch(url)
        val player = player(activity)
        play(player, url)
        await("/infinity/video/joinTime")
        idle(5000)
        await("/infinity/video/ping")
        player.pause()
        player.resume()
        player.seek(30)
        await("/infinity/video/seek")
        // Preparing again (as the auto-recovery does) rebuffers.
        player.preparePlayback()
        await("/infinity/video/bufferUnderrun")
        // In the foreground again, the player is made anew and buffers.
        activity.pause().stop()
        activity.start().resume()
        player(activity).stop()
        await("/infinity/video/stop")

        val paths = collector.requests.map { it.path.removePrefix("/infinity/") }
        assertEquals(listOf("session/start", "video/start", "video/joinTime", "video/pause",
            "video/resume", "video/seekBegin", "video/seek", "video/bufferBegin",
            "video/bufferUnderrun", "session/event", "session/event", "video/bufferBegin", "video/stop"),
            paths.filter { it != "video/ping" && it != "/data" })
        assertEquals(listOf("background", "foreground"),
            collector.requests.filter { it.path == "/infinity/session/event" }.map { it.params["name"] })
        val start = collector.requests.first { it.path == "/infinity/video/start" }.params
        assertEquals(url, start["mediaResource"])
        assertEquals("6.7.1-Akamai", start["pluginVersion"])
        assertTrue(collector.requests.first { it.path == "/infinity/video/seek" }.params.containsKey("seekDuration"))
    }

    @Test
    fun aStartAfterAnErrorIsWholeAndANewVideoJoinsFromZero() {
        val player = player(launch(url))
        // A player error before the play request.
        player.fireEvent(4)
        play(player, url)
        await("/infinity/video/joinTime")
        assertEquals("6.7.1-Akamai", collector.requests.first { it.path == "/infinity/video/start" }.params["pluginVersion"])
        // A return to the foreground at 30 s makes 30 s the join baseline; the next video starts at 0.
        player.seek(30)
        await("/infinity/video/seek")
        player.fireEvent(17)
        player.fireEvent(18)
        player.stop()
        // play() prepares again, which resumes where the player stopped: seek back to the start.
        play(player, url)
        player.seek(0)
        await("/infinity/video/joinTime", 2)
        assertTrue(player.currentStreamPositionMS < 10_000)
    }

    @Test
    fun aPlayerErrorIsReported() {
        val missing = url.replace("video.mp4", "missing.mp4")
        val activity = launch(missing)
        play(player(activity), missing)
        await("/infinity/video/error")
        assertEquals("7", collector.requests.first { it.path == "/infinity/video/error" }.params["errorCode"])
    }
}
