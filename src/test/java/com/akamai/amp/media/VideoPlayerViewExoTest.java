/*
 * Drives the EXO-mode view end to end under Robolectric with a controlled clock. Each test
 * describes media on the test server, starts it through the container, then moves time with
 * advance, idle or settle before checking the view's position, state and the event codes collected
 * in arrival order. Container settings for buffering, low latency and auto recovery are applied
 * before start so that the player being prepared picks them up. The recovery tests count server
 * hits per path to see how often a source was loaded.
 */
package com.akamai.amp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.akamai.exoplayer2.SimpleExoPlayer;
import com.akamai.exoplayer2.host.MediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Playback in EXO mode and the view's events, from the container. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewExoTest extends ExoTestBase {

    /**
     * Traces one 60 s VOD through its lifecycle: 5 s of clock gives position 5, 3 s paused leaves
     * it at 5, and 2 s after resume give 7, so the clock moves the position only while playing.
     */
    @Test
    public void playPauseResumeStop() {
        start(vod("/v.m3u8"));
        // Event 5 must be the very first code reported, and 6 must come before 3.
        assertEquals(5, (int) events.get(0));
        assertTrue(events.indexOf(6) < events.indexOf(3));
        assertTrue(view.isPlaying());
        advance(5000);
        assertEquals(5, view.getCurrentStreamPosition());
        assertEquals(60, view.getStreamDuration());
        view.pause();
        advance(3000);
        assertEquals(5, view.getCurrentStreamPosition());
        assertTrue(view.isPaused());
        view.resume();
        advance(2000);
        assertEquals(7, view.getCurrentStreamPosition());
        // Clearing first leaves only what stop itself reports, which must be exactly event 21.
        events.clear();
        view.stop();
        assertEquals("[21]", events.toString());
        assertTrue(view.isFinished());
    }

    /**
     * Pausing before stopping checks that the paused state does not hold back a later start;
     * setPlayWhenReady(true) precedes preparePlayback so the fresh player is asked to play when
     * ready.
     */
    @Test
    public void playAfterPauseAndStopStartsPlaying() {
        start(vod("/v.m3u8"));
        view.pause();
        view.stop();
        events.clear();
        view.setPlayWhenReady(true);
        view.preparePlayback();
        settle();
        assertTrue(view.isPlaying());
        // The new source reports its loads again (chunk events and what rests on them).
        assertTrue(events.toString(), events.contains(20));
    }

    /**
     * Advancing 61 s runs past the 60 s end, and event 2 must appear before event 21.
     */
    @Test
    public void endOfMediaFinishesAndStops() {
        start(vod("/v.m3u8"));
        events.clear();
        advance(61000);
        assertTrue(events.toString(), events.indexOf(2) >= 0 && events.indexOf(2) < events.indexOf(21));
        assertTrue(view.isFinished());
    }

    /**
     * seek moves the reported position at once and emits only event 19 synchronously; the
     * remaining codes 5, 11 and 6 arrive once the looper is idled, after which isSeeking is false.
     */
    @Test
    public void seekAppliesAtOnceAndCompletesLater() {
        start(vod("/v.m3u8"));
        events.clear();
        view.seek(30);
        assertEquals(30, view.getCurrentStreamPosition());
        assertEquals("[19]", events.toString());
        idle();
        assertTrue(events.toString(), events.containsAll(Arrays.asList(5, 11, 6)));
        assertFalse(view.isSeeking());
        // 61 s lies past the 60 s duration, and the position staying at 30 shows that this seek is
        // not applied.
        view.seek(61);
        assertEquals(30, view.getCurrentStreamPosition());
    }

    /**
     * The window is 120 s long. DVR length stays 0 until DVR features are enabled and then reports
     * 120, and the start position 110 sits 10 s short of the edge. toUTC turns a window offset in
     * seconds into epoch seconds, so offset 0 maps to windowStart / 1000.
     */
    @Test
    public void liveWindowAndDvr() {
        long windowStart = 1700000000000L;
        start(server.describe("/live.m3u8", MediaInfo.live(windowStart, 120000, 10000).video(800000, 640, 360)));
        assertTrue(view.isLive());
        assertEquals(0, view.getDVRLength());
        view.enableDVRfeatures(true);
        assertEquals(120, view.getDVRLength());
        assertEquals(110, view.getPositionInDVR());
        assertEquals(windowStart / 1000, view.toUTC(0));
        advance(5000);
        // The window slides on while playback keeps its distance to the edge.
        assertEquals(windowStart / 1000 + 5, view.toUTC(0));
        assertEquals(110, view.getPositionInDVR());
        // fromUTC inverts toUTC, so offset 40 survives the round trip.
        assertEquals(40, view.fromUTC((int) view.toUTC(40)));
        // A seek inside the window sets the DVR position directly; seekToLive brings it back to
        // 110, the same 10 s gap from the edge as at start.
        view.seek(20);
        assertEquals(20, view.getPositionInDVR());
        view.seekToLive();
        assertEquals(110, view.getPositionInDVR());
    }

    /**
     * After onDestroy the bitrate calls must not throw, and they return neutral values: 0 for
     * counts, indices and bitrates, and an empty list.
     */
    @Test
    public void bitrateCallsAfterDestroyGiveDefaults() throws Exception {
        start(vod("/v.m3u8"));
        view.onDestroy();
        view.setBitrateToPlay(1);
        assertEquals(0, view.getBitratesCount());
        assertEquals(0, view.getBitrateByIndex(1));
        assertEquals(0, view.getIndexByBitrate(1200000));
        assertTrue(view.getAvalialeBitrtaes().isEmpty());
    }

    /**
     * In a 30 s window, playback is seeked to offset 0 and then paused for 5 s while the window
     * slides on. After resume, events 4 and 6 must be reported, and playback continues at 20,
     * which is the 30 s window less the 10 s gap seen in liveWindowAndDvr.
     */
    @Test
    public void fallingBehindTheLiveWindowRejoinsIt() {
        start(server.describe("/live.m3u8", MediaInfo.live(1700000000000L, 30000, 10000).video(800000, 640, 360)));
        view.seek(0);
        idle();
        view.pause();
        advance(5000);
        view.resume();
        events.clear();
        advance(2000);
        settle();
        assertTrue(events.toString(), events.contains(4) && events.contains(6));
        assertEquals(20, view.getCurrentStreamPosition());
        assertTrue(view.isPlaying());
    }

    /**
     * The dimensions are set on the container before start so the player it builds uses them; with
     * these four values the buffering percentage is 20.
     */
    @Test
    public void bufferSizesReachTheEngine() {
        container.setBufferDimensions(3000, 12000, 3000, 1500);
        start(vod("/v.m3u8"));
        assertEquals(20, view.getBufferingPercentage());
    }

    @Test
    public void lowLatencySpeedsUpAgainstTheBuffer() {
        container.turnOnLowLatency(false, 3000, 10000);
        start(server.describe("/ll.m3u8", MediaInfo.live(1700000000000L, 60000, 8000).video(800000, 640, 360)));
        // 8 s buffered: more than the target (+1 s), so the player speeds up...
        assertEquals(1.2f, view.getPlaybackRate(), 0f);
        // ...until it is back within 4 s of the edge.
        advance(24000);
        assertEquals(1f, view.getPlaybackRate(), 0f);
        assertTrue(view.getBufferAvailable() <= 4000);
    }

    /**
     * Jumping is allowed with a 3000 ms target, so playback starts 3 s before the edge of the 60 s
     * window, at position 57.
     */
    @Test
    public void lowLatencyJumpsToTheEdgeWhenAllowed() {
        container.turnOnLowLatency(true, 3000, 5000);
        start(server.describe("/ll.m3u8", MediaInfo.live(1700000000000L, 60000, 8000).video(800000, 640, 360)));
        assertEquals(57, view.getCurrentStreamPosition());
    }

    /**
     * No media is described for this path, so parsing fails: this gives event 4, error code 7 and
     * a single TYPE_SOURCE resource error carrying a ParserException.
     */
    @Test
    public void unreadableMediaIsASourceError() {
        start(url("/unknown.m3u8"));
        assertTrue(events.toString(), events.contains(4));
        assertEquals(7, view.getLastErrorCode());
        assertEquals("[TYPE_SOURCE ParserException]", resourceErrors.toString());
    }

    /**
     * A 404 registered for the path must be kept as the last HTTP error code and must put the view
     * into the error state.
     */
    @Test
    public void httpErrorCodeIsKept() {
        server.codes.put("/gone.mpd", 404);
        start(url("/gone.mpd"));
        assertEquals(404, view.getLastHttpErrorCode());
        assertTrue(view.isError());
    }

    /**
     * With a 1 s recovery rate, the first load fails because nothing is described yet, and vod
     * then makes the path playable. At 900 ms only the original hit exists; at 1000 ms the retry
     * loads the path and playback reaches state 3.
     */
    @Test
    public void timedAutoRecoveryPreparesAgainAfterItsRate() {
        container.enableAutoRecovery(3, 1);
        start(url("/later.m3u8"));
        assertTrue(view.isError());
        vod("/later.m3u8");
        events.clear();
        advance(900);
        assertEquals(1, server.hits("/later.m3u8"));
        advance(100);
        settle();
        assertTrue(events.toString(), events.contains(3));
        assertEquals(3, view.getPlaybackState());
    }

    /**
     * Two attempts at 1 s intervals: four seconds of clock give 3 hits, which is the initial load
     * plus two retries and no more.
     */
    @Test
    public void timedAutoRecoveryStopsWhenItsAttemptsAreUsed() {
        container.enableAutoRecovery(2, 1);
        start(url("/down.m3u8"));
        for (int i = 0; i < 4; i++) {
            advance(1000);
            settle();
        }
        assertEquals(3, server.hits("/down.m3u8"));
    }

    /**
     * Destroying the container before the 1 s retry fires leaves the hit count at the initial 1.
     */
    @Test
    public void destroyCancelsAPendingTimedRecovery() {
        container.enableAutoRecovery(3, 1);
        start(url("/down.m3u8"));
        container.onDestroy();
        advance(1000);
        settle();
        assertEquals(1, server.hits("/down.m3u8"));
    }

    /**
     * After 10 s of muted playback at quality level 0, onPause moves the player to state 4, and
     * onResume must prepare a new player at position 10, report event 1 and play.
     */
    @Test
    public void activityPauseAndResumeReprepareAtTheSavedPosition() {
        start(vod("/v.m3u8"));
        view.setQualityLevel(0);
        view.mute();
        advance(10000);
        container.onPause();
        assertEquals(4, view.getPlaybackState());
        events.clear();
        container.onResume();
        settle();
        assertEquals(10, view.getCurrentStreamPosition());
        assertTrue(events.toString(), events.contains(1));
        assertTrue(view.isPlaying());
        // The chosen quality level and the mute state come back with the new player.
        idle();
        // Quality level 0 shows up here as 400000 bit/s, and the new player's volume is read
        // through private fields to confirm that mute carried over.
        assertEquals(400000, view.getCurrentBitrate());
        assertEquals(0f, ((SimpleExoPlayer) field(field(view, "exo"), "player")).getVolume(), 0f);
        view.unmute();
    }
}
