/*
 * Feeds a container from the shared base class a JSON feed, either by URL or as inline data. The
 * test application records "created" and "ready" calls and keeps the prepared resource. The tests
 * check the resource fields, the choice among DRM keys and the poster display, and that bad feeds
 * prepare nothing and leave nothing behind.
 */
package com.akamai.amp.parser.feed;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.media.ContainerTestBase;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.exowrapper2.DrmScheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParserTest extends ContainerTestBase {

    // Job 2
    @Test
    public void feedUrlIsDownloadedParsedAndPrepared() throws Exception {
        String stream = server.url("/vod/master.m3u8"), license = server.url("/license");
        // Two DRM keys share one licence URL, and the second uses a scheme name the parser does
        // not know.
        String feed = "{\"url\":\"" + stream + "\",\"title\":\"Episode 1\",\"description\":\"Pilot\","
                + "\"duration\":1800,\"videoContentType\":\"VOD\",\"genres\":[\"drama\",\"crime\"],"
                + "\"metadata\":{\"season\":1},"
                + "\"drmKeys\":[{\"scheme\":\"widevine\",\"licenseUrl\":\"" + license + "\"},"
                + "{\"scheme\":\"unknown\",\"licenseUrl\":\"" + license + "\"}]}";
        container.setFeedURL(server.put("/feed.json", feed));
        // A feed URL is fetched asynchronously, hence the await.
        await(() -> app.calls.contains("ready"));

        // Exactly one created and one ready call, in that order.
        assertEquals(asList("created", "ready"), app.calls);
        MediaResource r = app.resource;
        assertEquals(stream, r.getUrl());
        assertEquals("Episode 1", r.getTitle());
        assertEquals("Pilot", r.getDescription());
        assertEquals(1800, r.getDuration());
        assertEquals(MediaResource.VIDEO_CONTENT_VOD, r.getVideoContentType());
        assertEquals(asList("drama", "crime"), r.getGenres());
        assertEquals(1, r.getMetadata().getInt("season"));
        // The unknown scheme entry leaves Widevine as the selected scheme.
        assertSame(DrmScheme.WIDEVINE, r.getSelectedScheme());
        assertEquals(license, r.getDRMKey(DrmScheme.WIDEVINE).getLicenseURL());
    }

    @Test
    public void feedDataWithPosterIsPreparedAndShowsThePoster() throws Exception {
        String poster = server.put("/poster.png", png());
        container.setFeedData("{\"url\":\"" + server.url("/v.mp4") + "\",\"poster\":\"" + poster + "\"}");

        // Inline data is checked right away with no await, so it is handled before setFeedData
        // returns; only the poster image loads later.
        assertEquals(asList("created", "ready"), app.calls);
        assertEquals(poster, app.resource.getPoster());
        // A feed without a duration gives -1.
        assertEquals(-1, app.resource.getDuration());
        await(() -> container.getPoster().getDrawable() != null);
    }

    @Test
    public void feedWithoutUrlOrNotJsonOrMissingPreparesNothing() throws Exception {
        container.setFeedData("{\"title\":\"No url\"}");
        container.setFeedData("<rss/>");
        container.setFeedData(null);
        container.setFeedURL(server.url("/missing.json"));
        // The four inputs are a feed with no url, non-JSON text, null and a URL the server lacks;
        // draining lets the URL fetch fail before the checks.
        drainAsyncTasks();

        assertTrue(app.calls.isEmpty());
        assertNull(container.getVideoPlayer());

        // Nothing of a failed feed stays behind for the next stream.
        String next = server.url("/next.m3u8");
        container.prepareResource(next);
        assertEquals(next, app.resource.getUrl());
        container.setFeedData("{\"title\":\"No url\"}");
        // A failed feed between the two prepares does not replace the URL given to the DRM
        // overload.
        container.prepareResource(next, DrmScheme.WIDEVINE, server.url("/license"));
        assertEquals(next, app.resource.getUrl());
    }
}
