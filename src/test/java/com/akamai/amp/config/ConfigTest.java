/*
 * Tests how VideoPlayerContainer loads player settings from a remote JSON or XML file, an inline
 * JSON string or an AMPConfig object, and then builds or prepares the media from them. After each
 * load the test reads the Config.getConfig() singleton for controls, ads and analytics data.
 * Remote loads finish on background work, so those tests wait with await until the recorded
 * callbacks include "ready". Inline and object configs report at once.
 */
package com.akamai.amp.config;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.config.data.NielsenContentData;
import com.akamai.amp.media.ContainerTestBase;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.elements.Media;
import com.akamai.amp.media.elements.Source;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest extends ContainerTestBase {

    // Job 4
    @Test
    public void remoteJsonConfigFillsConfigAndGivesTheMedia() throws Exception {
        // Nothing is put at these paths. The strings only need to pass through into the resource
        // and Config.
        String stream = server.url("/cfg/master.m3u8"), tag = server.url("/ads/tag"), beacon = server.url("/beacon.xml");
        // put stores the body at the path and returns its loopback URL, so the container fetches
        // this JSON over HTTP.
        String url = server.put("/player/config.json", "{\"controls\":{\"mode\":\"none\",\"autoHide\":3000},"
                + "\"fullScreen\":false,\"media\":{\"title\":\"From config\",\"source\":[{\"src\":\"" + stream
                + "\",\"type\":\"application/x-mpegURL\"}]},"
                + "\"ima\":{\"enabled\":true,\"adId\":\"ima-7\"},"
                + "\"mediaanalytics\":{\"config\":\"" + beacon + "\",\"dimensions\":{\"show\":\"S\"}}}");
        container.setConfig(url);
        // The config is still loading at this point, so the created and ready callbacks come
        // later, and await runs the looper until they do.
        container.setMediaFromConfig();
        await(() -> app.calls.contains("ready"));

        assertEquals(asList("created", "ready"), app.calls);
        assertEquals(stream, app.resource.getUrl());
        Config config = Config.getConfig();
        assertTrue(config.configLoaded);
        assertEquals("none", config.controlsMode);
        assertFalse(config.fullScreen);
        // The single autoHide value of 3000 both turns auto-hiding on and sets the show time.
        assertTrue(config._autoHideControlBar);
        assertEquals(3000, config._controlBarShowTime);
        // The "ima" block with enabled true makes the ad type "IMA".
        assertEquals("IMA", config.adsInfo.type);
        assertEquals("ima-7", config.adsInfo.adId);
        assertEquals(beacon, config.mediaAnalyticsData.getMediaAnalyticsBeacon());
        assertEquals("S", config.mediaAnalyticsData.getMediaAnalyticsDimensions().get("show"));
        // The expressions are evaluated over the prepared media and the app.
        assertEquals(tag + "?t=From config", config.validateJSExpression(tag + "?t=${media.title}"));
        // The expected 90 means the ternary took its else branch, because this media was given no
        // positive duration.
        assertEquals("app " + context.getPackageName() + ", 90 s",
                config.validateJSExpression("app ${app.package}, ${media.duration > 0 ? media.duration : 90} s"));
    }

    @Test
    public void remoteXmlConfigIsParsedBeforePlayback() throws Exception {
        // The controls element's autoHide of 2000 arrives as _controlBarShowTime, as the JSON
        // value does in the previous test.
        String url = server.put("/player/config.xml", "<settings><view><element id=\"controls\" autoHide=\"2000\"/></view>"
                + "<mediaanalytics><config>" + server.url("/b.xml") + "</config>"
                + "<dimensions><channel>news</channel></dimensions></mediaanalytics></settings>");
        container.setConfig(url);
        container.prepareResource(server.url("/s.m3u8"));
        // Nothing is reported yet, because preparation waits until the remote XML config has been
        // read.
        assertTrue(app.calls.isEmpty());
        await(() -> app.calls.contains("ready"));

        Config config = Config.getConfig();
        assertTrue(config.configLoaded);
        assertEquals(2000, config._controlBarShowTime);
        assertEquals(server.url("/b.xml"), config.mediaAnalyticsData.getMediaAnalyticsBeacon());
        assertEquals("news", config.mediaAnalyticsData.getMediaAnalyticsDimensions().get("channel"));
    }

    @Test
    public void localJsonConfigGivesTheFeedDataAndTheFeedUrl() throws Exception {
        String stream = server.url("/feed/v.m3u8");
        // setConfigData parses the string in place, so the assertions below run without await.
        container.setConfigData("{\"feed\":{\"data\":{\"url\":\"" + stream + "\",\"title\":\"Local\"}},"
                + "\"freewheel\":{\"networkId\":42,\"profile\":\"p\",\"adId\":\"fw-1\"}}");
        container.setFeedDataFromConfig();
        assertEquals(asList("created", "ready"), app.calls);
        assertEquals("Local", app.resource.getTitle());
        assertEquals("FREEWHEEL", Config.getConfig().adsInfo.type);
        assertEquals("fw-1", Config.getConfig().adsInfo.adId);
        // The networkId 42 from the freewheel block comes back as the FreeWheel network id.
        assertEquals(42, Config.getConfig().adsInfo.freewheelData.getFwNetworkId());

        String feedUrl = server.put("/feed.json", "{\"url\":\"" + stream + "\",\"title\":\"Remote\"}");
        VideoPlayerContainer second = new VideoPlayerContainer(context);
        AppCallbacks secondApp = new AppCallbacks();
        second.addVideoPlayerContainerCallback(secondApp);
        second.setConfigData("{\"feed\":{\"url\":\"" + feedUrl + "\"}}");
        // Here the config holds only the feed URL, so the feed is fetched from the server and the
        // callbacks arrive asynchronously.
        second.setFeedURLFromConfig();
        await(() -> secondApp.calls.contains("ready"));
        assertEquals("Remote", secondApp.resource.getTitle());
        assertEquals(stream, secondApp.resource.getUrl());
        // The base class destroys only its own container, so this extra one is destroyed here.
        second.onDestroy();
    }

    @Test
    public void missingOrInvalidConfigStillPrepares() throws Exception {
        // No body was put at this path, so the server answers 404, and preparation still reaches
        // ready with configLoaded false.
        container.setConfig(server.url("/missing.xml"));
        container.prepareResource(server.url("/one.m3u8"));
        await(() -> app.calls.contains("ready"));
        assertFalse(Config.getConfig().configLoaded);

        VideoPlayerContainer second = new VideoPlayerContainer(context);
        AppCallbacks secondApp = new AppCallbacks();
        second.addVideoPlayerContainerCallback(secondApp);
        second.setConfigData("{not json");
        second.prepareResource(server.url("/two.m3u8"));
        // An inline config reports synchronously even when the string is not valid JSON.
        assertEquals(asList("created", "ready"), secondApp.calls);
        assertTrue(Config.getConfig().configLoaded);
        second.onDestroy();
    }

    @Test
    public void ampConfigGivesTheMediaAndLoadsTheConfig() {
        Media media = new Media();
        media.setTitle("Coded");
        media.addSource(new Source(server.url("/c.mp4"), "video/mp4"));
        AMPConfig ampConfig = new AMPConfig();
        ampConfig.setMedia(media);
        ampConfig.setControlsMode("none");
        container.setConfig(ampConfig);
        // An AMPConfig object is applied in place, so created and ready are already recorded.
        container.setMediaFromConfig();

        assertEquals(asList("created", "ready"), app.calls);
        assertEquals(server.url("/c.mp4"), app.resource.getUrl());
        assertTrue(Config.getConfig().configLoaded);
        assertEquals("none", Config.getConfig().controlsMode);
        // Expressions are evaluated, not just substituted: the concatenation yields "Coded!".
        assertEquals("Coded!", Config.getConfig().validateJSExpression("${media.title + '!'}"));
    }

    @Test
    public void liveNielsenContentMandatesTypeAndAdModel() {
        NielsenContentData content = new NielsenContentData();
        // After setLive, the mandatory metadata is exactly these two names.
        content.setLive();
        assertEquals(new HashSet<>(asList("type", "adModel")), content.getMandatoryMetadata());
    }
}
