/*
 * Checks that headers and a user agent set on a container go out with the feed request it makes,
 * and that creating another container resets them. loadFeed clears the server log, points the
 * container at /feed.json and waits for the first request.
 */
package com.akamai.amp.media.hls.httpdownloaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.akamai.amp.LoopbackTestBase;
import com.akamai.amp.media.LoopbackHttp.Request;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * The container's request settings reach the requests HttpDownloader makes.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestSettingsTest extends LoopbackTestBase {

    private Request loadFeed(VideoPlayerContainer container) throws Exception {
        // Clearing first makes index 0 this feed's request.
        server.requests.clear();
        container.setFeedURL(url("/feed.json"));
        await(() -> !server.requests.isEmpty());
        return server.requests.get(0);
    }

    @Test
    public void headersAndUserAgentSetOnTheContainerAreSentUntilANewContainerResetsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server.put("/feed.json", "{}");
        VideoPlayerContainer container = new VideoPlayerContainer(app);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "abc");
        container.setRequestHeaders(headers);
        container.setUserAgent("TestAgent/1.0");

        Request request = loadFeed(container);
        assertEquals("abc", request.headers.getFirst("X-Token"));
        assertEquals("TestAgent/1.0", request.headers.getFirst("User-Agent"));
        // The user agent the Exo data sources take.
        assertEquals("TestAgent/1.0", Utils.getDefaultUserAgent());

        // A second container on the same application sends no header and the default agent again,
        // so the settings are process-wide and reset on construction.
        request = loadFeed(new VideoPlayerContainer(app));
        assertNull(request.headers.getFirst("X-Token"));
        assertEquals(Utils.getDefaultUserAgent(), request.headers.getFirst("User-Agent"));
        // The default agent carries the library version string.
        assertTrue(Utils.getDefaultUserAgent().contains("9.0.5"));
    }
}
