/*
 * Exercises the abort flag of VideoPlayerContainer. It is set either before prepareResource
 * creates the view or after it, and one test leaves it off. Each case plays a resource through the
 * view while recording player events, then checks whether the view and the container's child are
 * gone.
 */
package com.akamai.amp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.LoopbackTestBase;
import com.akamai.amp.media.elements.MediaResource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * VideoPlayerContainer.abortPlayback(true): the view carries the abort out at its next play and
 * calls the container back, which removes the view.
 */
@RunWith(RobolectricTestRunner.class)
public class AbortPlaybackTest extends LoopbackTestBase {
    private static final String STREAM = "http://127.0.0.1:9/stream.m3u8";

    /**
     * The listener is added before play, so events fired during play are recorded. Extended events
     * are accepted and dropped.
     */
    private List<Integer> playAndRecord(VideoPlayerView view) {
        final List<Integer> events = new ArrayList<>();
        view.addEventsListener(new IPlayerEventsListener() {
            @Override public boolean onPlayerEvent(int type) { events.add(type); return true; }
            @Override public boolean onPlayerExtendedEvent(int type, int p1, int p2) { return true; }
        });
        view.play(new MediaResource(STREAM, null));
        return events;
    }

    @Test
    public void abortRequestedBeforeOrAfterTheViewExistsTearsTheViewDown() {
        // The same check runs twice, each time on a fresh container in its own activity.
        for (boolean beforeView : new boolean[]{true, false}) {
            VideoPlayerContainer container = newContainer();
            if (beforeView) container.abortPlayback(true);
            container.prepareResource(STREAM);
            VideoPlayerView view = container.getVideoPlayer();
            if (!beforeView) container.abortPlayback(true);
            // Requesting the abort does not remove the view; it stays a child until play.
            assertEquals(1, container.getChildCount());

            List<Integer> events = playAndRecord(view);
            assertFalse(container.isVideoPlayerViewAvailable());
            assertNull(container.getVideoPlayer());
            assertEquals(0, container.getChildCount());
            // Teardown is reported to listeners as PLAYER_EVENT_APP_ON_DESTROY.
            assertTrue(events.contains(IPlayerEventsListener.PLAYER_EVENT_APP_ON_DESTROY));

            // The flag is cleared: the next view is not aborted (its play stops at the licence).
            container.prepareResource(STREAM);
            playAndRecord(container.getVideoPlayer());
            // The second view survives its play, so the abort applied to one view only.
            assertTrue(container.isVideoPlayerViewAvailable());
        }
    }

    @Test
    public void withoutAbortThePlayStopsAtTheLicenceAndTheViewStays() {
        VideoPlayerContainer container = newContainer();
        container.prepareResource(STREAM);
        container.abortPlayback(false);
        // With the flag off, play fires no events at all.
        assertEquals("[]", playAndRecord(container.getVideoPlayer()).toString());
        assertTrue(container.isVideoPlayerViewAvailable());
    }
}
