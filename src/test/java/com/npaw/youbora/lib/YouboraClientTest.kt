package com.npaw.youbora.lib

import com.npaw.youbora.collector.Collector
import com.npaw.youbora.lib.ad.AdExtension
import com.npaw.youbora.lib.video.VideoExtension
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class YouboraClientTest {
    private val collector = Collector()

    @Before fun setUp() = collector.start()

    @After fun tearDown() = collector.stop()

    private class Content : VideoExtension<Any>(Any())
    private class Ads : AdExtension<Any>(Any()) {
        override fun getProvider() = "provider"
    }

    @Test
    fun anAdBreakBeforeContentJoinIsTrackedAndClosedByTheJoin() {
        val client = YouboraClient(ClientOptions().apply {
            accountCode = "demo"; host = collector.host; isAppHttps = false
        }, RuntimeEnvironment.getApplication())
        val content = Content()
        val ads = Ads()
        client.video.setExtension(content)
        client.ad.setExtension(ads)

        content.fireStart()
        ads.fireBreakStart()
        ads.fireStart()
        ads.fireJoin()
        ads.fireQuartile(1)
        ads.fireStop()
        content.fireJoin()

        waitFor { collector.requests.any { it.path == "/infinity/video/joinTime" } }
        val requests = collector.requests.filter { it.path.startsWith("/infinity/video/") }
        assertEquals(listOf("start", "adManifest", "adBreakStart", "adStart", "adJoin", "adQuartile",
            "adStop", "adBreakStop", "joinTime"), requests.map { it.path.substringAfterLast('/') })
        val adStart = requests[3].params
        assertEquals("pre", adStart["position"])
        assertEquals("provider", adStart["adProvider"])
        assertEquals("1", adStart["adNumber"])
    }
}
