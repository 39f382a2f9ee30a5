/*
 * Checks the analytics beacons sent for a player view. A config served from the loopback server
 * names the beacon URL, and the helper prepares a stream, sets a licence and fires the
 * play-requested and started events by hand. The tests then collect beacon requests from the
 * server log, or expect no requests at all when no config is set.
 */
package com.akamai.amp.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.LoopbackTestBase;
import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.LoopbackHttp.Request;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AMPTrackerTest extends LoopbackTestBase {

    private VideoPlayerView viewAfterPlayRequestAndStart(VideoPlayerContainer container) throws Exception {
        container.prepareResource(url("/stream.m3u8"));
        await(container::isVideoPlayerViewAvailable);
        VideoPlayerView view = container.getVideoPlayer();
        // This licence text must appear as the lic parameter of the create beacon.
        view.setLicense("LICENCE_TEXT");
        // What play() fires once the licence allows it, then the start of playback.
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PLAY_REQUESTED);
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED);
        return view;
    }

    @Test
    public void createAndReadyBeaconsGoToTheConfiguredBeaconUrl() throws Exception {
        server.put("/config.xml", "<application><mediaanalytics><config>" + url("/beacon")
                + "</config></mediaanalytics></application>");
        VideoPlayerContainer container = newContainer();
        container.setConfig(url("/config.xml"));
        viewAfterPlayRequestAndStart(container);
        List<Request> beacons = new ArrayList<>();
        await(() -> {
            beacons.clear();
            // The list is rebuilt on every poll, so requests that arrive later are counted without
            // duplicates.
            for (Request r : server.requests) if (r.uri.startsWith("/beacon")) beacons.add(r);
            return beacons.size() == 2;
        });
        String create = beacons.get(0).uri;
        String ready = beacons.get(1).uri;
        // The create beacon begins with fixed product and OS parameters, carries the licence and
        // ends with event=CREATE.
        assertTrue(create, create.startsWith("/beacon?prodver=9.0.5&os=Android&"));
        assertTrue(create, create.contains("&lic=LICENCE_TEXT&") && create.endsWith("&event=CREATE"));
        assertTrue(ready, ready.endsWith("&event=READY"));
        // Beacons are sent as GET requests.
        assertEquals("GET", beacons.get(1).method);
    }

    @Test
    public void nothingIsSentWithoutABeaconUrl() throws Exception {
        viewAfterPlayRequestAndStart(newContainer());
        long end = System.currentTimeMillis() + 500;
        // await serves as a half-second timer, giving any beacon time to arrive before the count.
        await(() -> System.currentTimeMillis() > end);
        // Zero counts every request the server saw, not only beacons.
        assertEquals(0, server.requests.size());
    }
}
