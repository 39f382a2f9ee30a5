/*
 * Runs HARDWARE_ADVANCED playback against real HLS bytes. setUp builds clear, AES-encrypted, live
 * and broken playlists on a loopback server, registers shadow AVC and AAC decoders and records
 * AudioTracks that receive data; play then creates the view through a container and prepares it.
 * The view works on its own threads in real time, so waitFor polls conditions while stepping the
 * main looper, and the assertions read collected events, extended events, requested paths and view
 * getters. Per-directory delays slow segment serving to shape buffering and measured bandwidth.
 * tearDown stops and destroys the view and requires that no MediaEngine thread survives.
 */
package com.akamai.amp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.akamai.amp.media.elements.MediaResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * HARDWARE_ADVANCED playback created by the container and started behind the licence check, on
 * HLS streams served from a loopback server: 8 one-second TS segments (H.264 64x48 + AAC, the 4
 * shipped files twice, with a discontinuity), as 3 variants, AES-128, live, and broken.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewHardwareAdvancedTest {
    /**
     * 16-byte AES-128 key, served at /key and used to encrypt the /aes segments.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();

    @Rule
    public final LoopbackHttp server = new LoopbackHttp();
    private String base;
    /**
     * Response delay in ms per directory, keyed by the path up to and including its last slash,
     * such as /v0/.
     */
    private final Map<String, Integer> delays = new ConcurrentHashMap<>();
    /**
     * Event codes in arrival order; copy-on-write because the view's threads add to it while the
     * test thread reads.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    /**
     * Extended events stored as {code, value1, value2}.
     */
    private final List<int[]> extended = new CopyOnWriteArrayList<>();
    /**
     * Each distinct AudioTrack that has had data written, in first-write order; the listener adds
     * a track only once.
     */
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener audioListener = (track, data, format) -> {
        if (!tracks.contains(track))
            tracks.add(track);
    };
    private VideoPlayerViewHardwareAdvanced view;
    private Surface surface;

    @Before
    public void setUp() throws Exception {
        // The server's lookup is wrapped so that each response first sleeps for its directory's
        // delay. For /v0/s3.ts the key is /v0/, and paths with no entry wait 0 ms.
        Function<String, byte[]> stored = server.content;
        server.content = path -> {
            byte[] body = stored.apply(path);
            try {
                Thread.sleep(delays.getOrDefault(path.substring(0, path.lastIndexOf('/') + 1), 0));
            } catch (InterruptedException ignored) {
            }
            return body;
        };
        base = server.url("");

        // CBC with a zero IV matches the IV=0x0 that the AES playlist declares; doFinal returns
        // the cipher to its initialised state, so each segment is encrypted on its own from the
        // same IV.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
        StringBuilder media = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // Segment i reuses seg(i % 4).ts, so the four files appear twice, and a discontinuity
            // tag precedes s4, where the sequence starts over.
            byte[] ts = Files.readAllBytes(new File("src/test/resources/hls/seg" + i % 4 + ".ts").toPath());
            for (String dir : new String[] {"/v0/", "/v1/", "/v2/", "/live/", "/broken/"})
                server.put(dir + "s" + i + ".ts", ts);
            server.put("/aes/s" + i + ".ts", cipher.doFinal(ts));
            media.append(i == 4 ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:1.0,\ns").append(i).append(".ts\n");
        }
        // Overwriting s1 with an HTML page gives the broken playlist one segment that is not a
        // transport stream.
        server.put("/broken/s1.ts", "<html><body>Not here</body></html>".getBytes());
        server.put("/key", KEY);
        String header = "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n";
        // The live playlist has no EXT-X-ENDLIST, so HLS treats it as a playlist that may still
        // grow; the VOD variants and /broken end with that tag.
        server.put("/live/index.m3u8", (header + media).getBytes());
        for (String dir : new String[] {"/v0/", "/v1/", "/v2/", "/broken/"})
            server.put(dir + "index.m3u8", (header + media + "#EXT-X-ENDLIST\n").getBytes());
        server.put("/aes/index.m3u8", (header + "#EXT-X-KEY:METHOD=AES-128,URI=\"/key\",IV=0x0\n" + media
                + "#EXT-X-ENDLIST\n").getBytes());
        StringBuilder master = new StringBuilder("#EXTM3U\n");
        // Bandwidths are 100000 << i, which gives 100000, 200000 and 400000 for v0, v1 and v2.
        for (int i = 0; i < 3; i++)
            master.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(100000 << i)
                    .append(",RESOLUTION=64x48,CODECS=\"avc1.42c00a,mp4a.40.2\"\nv").append(i).append("/index.m3u8\n");
        server.put("/master.m3u8", master.toString().getBytes());

        // The decoders a device lists
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            // Each decoder gets a MediaFormat holding only its MIME type and no profile levels,
            // and only the video decoder gets the YUV420 flexible colour format.
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("decoder." + mime)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                            .setIsEncoder(false).setProfileLevels(new CodecProfileLevel[0])
                            .setColorFormats(mime.startsWith("video") ? new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible} : null)
                            .build()).build());
        }
        // The listener is registered statically, so tearDown removes it again.
        ShadowAudioTrack.addAudioDataListener(audioListener);
    }

    @After
    public void tearDown() throws Exception {
        // view is null when a test never called play; the surface is created only by play, so it
        // is released in the same branch.
        if (view != null) {
            view.stop();
            view.onDestroy();
            surface.release();
        }
        ShadowAudioTrack.removeAudioDataListener(audioListener);
        // Any thread whose name contains MediaEngine must have ended by the time stop and
        // onDestroy return.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            assertFalse(thread.getName(), thread.getName().contains("MediaEngine"));
    }

    /** Creates the view through the container and starts playback behind the licence check. */
    private void play(String path, boolean manualSwitching) {
        play(path, manualSwitching, -1);
    }

    /**
     * -1 is the starting index that the two-argument form passes.
     */
    private void play(String path, boolean manualSwitching, int startingBitrateIndex) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPlayerContainer container = new VideoPlayerContainer(activity);
        activity.setContentView(container);
        container.setDefaultMode(VideoPlayerContainer.MODE_HARDWARE_ADVANCED);
        container.prepareResource(base + path);
        view = (VideoPlayerViewHardwareAdvanced) container.getVideoPlayer();
        // The container answers false to extended events, which ends their delivery: it goes last.
        view.removeEventsListener(container);
        view.addEventsListener(new IPlayerEventsListener() {
            @Override
            public boolean onPlayerEvent(int code) {
                events.add(code);
                return true;
            }

            @Override
            public boolean onPlayerExtendedEvent(int code, int value1, int value2) {
                extended.add(new int[] {code, value1, value2});
                return true;
            }
        });
        view.addEventsListener(container);
        view.setManualSwitching(manualSwitching);
        view.setStartingBitrateIndex(startingBitrateIndex);
        // A Surface backed by a SurfaceTexture serves as the video output the view decodes to.
        surface = new Surface(new SurfaceTexture(0));
        view.setSurface(surface);
        view.setMediaResource(new MediaResource(base + path, null));
        view.preparePlayback(false, -1);
    }

    /**
     * Polls every 10 ms for up to 15 s of wall time and advances the main looper by 10 ms each
     * round so that callbacks posted to the main thread run; on timeout the message lists the
     * events and requested paths seen so far.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out; events " + events + " requests " + server.paths(), System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Waits out ms of wall time while still driving the main looper, which a plain sleep would not
     * do.
     */
    private void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Returns value1 of the first extended event with this code, or -1 when none has arrived.
     */
    private int extendedValue(int code) {
        for (int[] event : extended)
            if (event[0] == code)
                return event[1];
        return -1;
    }

    /**
     * Plays v0 to the end with manual switching. All 8 segments must be fetched, and the 64x48
     * frame size and an AudioTrack must appear. Duration and final position are both 8 s, one
     * second per segment.
     */
    @Test
    public void playsVodThroughMediaCodecWithItsEvents() throws Exception {
        delays.put("/v0/", 100);
        play("/master.m3u8", true);
        waitFor(() -> events.contains(2));
        assertEquals(List.of(14, 9), events.subList(0, 2));
        // Decoding outruns the downloads: buffering (5, 6) between segments
        assertTrue(events.indexOf(3) < events.indexOf(8) && events.indexOf(8) < events.indexOf(5)
                && events.indexOf(5) < events.indexOf(6) && events.indexOf(6) < events.indexOf(2));
        assertTrue(events.contains(0) && view.getRebuffers() > 0);
        for (int i = 0; i < 8; i++)
            assertTrue(server.paths().contains("/v0/s" + i + ".ts"));
        assertEquals(64, view.getVideoWidth());
        assertEquals(48, view.getVideoHeight());
        assertFalse(tracks.isEmpty());
        assertEquals(8, view.getStreamDuration());
        assertFalse(view.isLive());
        assertEquals(8, view.getCurrentStreamPosition());
        assertTrue(view.isFinished());
        assertFalse(view.isPlaying());
    }

    @Test
    public void decryptsAes128Segments() throws Exception {
        // Success means the key was fetched, frames were decoded at 64 px width, and event 4,
        // which the failure tests wait for, never arrived.
        play("/aes/index.m3u8", true);
        waitFor(() -> events.contains(2));
        assertTrue(server.paths().contains("/key"));
        assertEquals(64, view.getVideoWidth());
        assertFalse(events.contains(4));
    }

    @Test
    public void liveStreamStartsAtTheLiveEdgeWithItsDvrWindow() throws Exception {
        // Playback starts at s5, so the last three one-second segments s5 to s7 are played and s4
        // is never requested; the live stream reports duration 0 and a DVR length of 5.
        play("/live/index.m3u8", true);
        waitFor(() -> events.contains(3) && view.getPositionInDVR() > 0);
        assertTrue(view.isLive());
        assertEquals(0, view.getStreamDuration());
        assertEquals(5, view.getDVRLength());
        assertFalse(server.paths().contains("/live/s4.ts"));
        assertTrue(server.paths().contains("/live/s5.ts"));
        assertTrue(view.getPositionInDVR() >= 5);
        assertTrue(view.getCurrentStreamPositionAsDate() != null);
    }

    /**
     * The 300 ms delay keeps the seek in the middle of playback. Seeking to 6 s with 1 s segments
     * must make s6 the first new segment fetched, and extended event 11 carries 6 as the offset
     * reached.
     */
    @Test
    public void seeksToTheSegmentOfThePosition() throws Exception {
        delays.put("/v0/", 300);
        play("/master.m3u8", true);
        waitFor(() -> events.contains(3));
        int requestsBeforeSeek = server.paths().size();
        view.seek(6);
        assertTrue(view.isSeeking());
        waitFor(() -> extendedValue(11) >= 0);
        assertEquals(6, extendedValue(11));
        assertTrue(events.indexOf(19) < events.lastIndexOf(6));
        assertTrue(view.getCurrentStreamPosition() >= 6);
        waitFor(() -> events.contains(2));
        List<String> paths = server.paths();
        // Among requests made after the seek, the first .ts not already fetched before it must be
        // s6; re-requests of earlier segments are skipped.
        assertEquals("/v0/s6.ts", paths.stream().skip(requestsBeforeSeek).filter(r -> r.endsWith(".ts"))
                .filter(r -> !paths.subList(0, requestsBeforeSeek).contains(r)).findFirst().get());
    }

    @Test
    public void pausesAndResumes() throws Exception {
        delays.put("/v0/", 200);
        play("/master.m3u8", true);
        waitFor(() -> events.contains(3));
        view.pause();
        assertTrue(view.isPaused());
        assertFalse(view.isPlaying());
        // The millisecond position must not move over 1.5 s of wall time while paused, and event 2
        // must not arrive.
        long position = view.getCurrentStreamPositionMS();
        idle(1500);
        assertEquals(position, view.getCurrentStreamPositionMS());
        assertFalse(events.contains(2));
        view.resume();
        waitFor(() -> events.contains(2));
        // Event 16 must precede 15, in the same order as the pause and resume calls.
        assertTrue(events.indexOf(16) < events.indexOf(15));
    }

    @Test
    public void stopEndsDownloadsAndDecoding() throws Exception {
        delays.put("/v0/", 200);
        play("/master.m3u8", true);
        waitFor(() -> events.contains(3));
        view.stop();
        assertTrue(events.contains(21));
        assertFalse(view.isPlaying());
        int requestsAtStop = server.paths().size();
        idle(1000);
        // One request already in flight at stop may still complete, hence the allowance of one.
        assertTrue(server.paths().size() <= requestsAtStop + 1);
        assertFalse(events.contains(2));
    }

    /**
     * Bitrates are 100000, 200000 and 400000, and 250000 maps to index 1. setBitrateToPlay is
     * reflected by getCurrentBitrate immediately.
     */
    @Test
    public void bitrateApiSwitchesVariants() throws Exception {
        delays.put("/v0/", 300);
        delays.put("/v1/", 300);
        delays.put("/v2/", 300);
        play("/master.m3u8", true);
        waitFor(() -> events.contains(3));
        assertEquals(3, view.getBitratesCount());
        assertEquals(400000, view.getBitrateByIndex(2));
        assertEquals(1, view.getIndexByBitrate(250000));
        assertEquals(100000, view.getCurrentBitrate());

        view.setBitrateToPlay(2);
        assertEquals(400000, view.getCurrentBitrate());
        // Waits for a further event 8 beyond the one right after start, so the switch to v2 is
        // under way before the next calls.
        waitFor(() -> events.lastIndexOf(8) > events.indexOf(3) + 1);
        view.switchBitrateDown();
        view.setBitrateToPlay(0);
        assertEquals(100000, view.getCurrentBitrate());
        // With the cap at 200000, the first switchBitrateUp goes from 100000 to 200000 and the
        // second cannot pass the cap; the five switching calls total two up and two down.
        view.setMaxBitrate(200000);
        view.switchBitrateUp();
        view.switchBitrateUp();
        assertEquals(200000, view.getCurrentBitrate());
        assertEquals(2, view.getBitratesSwitchesUp());
        assertEquals(2, view.getBitratesSwitchesDown());
        // Segments from v1, chosen under the cap, and from v2, chosen by index 2, must both have
        // been requested.
        waitFor(() -> server.paths().stream().anyMatch(r -> r.startsWith("/v1/s")));
        assertTrue(server.paths().stream().anyMatch(r -> r.startsWith("/v2/s")));
    }

    /**
     * Automatic switching starts at index 2. With 300 ms per segment request, the measured
     * bandwidth stays below 440000, and two down-switches take playback from 400000 to 100000
     * after v2/s0 was fetched.
     */
    @Test
    public void switchesDownWhenTheMeasuredBandwidthIsLow() throws Exception {
        delays.put("/v0/", 300);
        delays.put("/v1/", 300);
        delays.put("/v2/", 300);
        play("/master.m3u8", false, 2);
        waitFor(() -> view.getBitratesSwitchesDown() == 2);
        assertEquals(100000, view.getCurrentBitrate());
        assertTrue(server.paths().contains("/v2/s0.ts"));
        waitFor(() -> server.paths().stream().anyMatch(r -> r.startsWith("/v0/s")));
        assertTrue(view.getLastMeasuredBandwidth() < 440000);
    }

    /**
     * Volume calls must reach the newest AudioTrack's left volume field: 0.5 after setVolume, 0
     * when muted, and 1 after unmute rather than the earlier 0.5.
     */
    @Test
    public void muteAndVolumeReachTheAudioTrack() throws Exception {
        delays.put("/v0/", 200);
        play("/master.m3u8", true);
        waitFor(() -> !tracks.isEmpty());
        view.pause();
        AudioTrack track = tracks.get(tracks.size() - 1);
        view.setVolume(0.5f);
        assertEquals(0.5f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0);
        view.mute();
        assertTrue(view.isMuted());
        assertEquals(0f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0);
        view.unmute();
        assertFalse(view.isMuted());
        assertEquals(1f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0);
    }

    /**
     * Nothing is stored at this path, so the playlist request gets a 404, which must surface as
     * the HTTP code and as ERROR_NETWORK_RESOURCE_DONT_EXIST.
     */
    @Test
    public void missingPlaylistReportsItsHttpCode() throws Exception {
        play("/missing.m3u8", true);
        waitFor(() -> events.contains(4));
        assertEquals(404, view.getLastHttpErrorCode());
        assertEquals(VideoPlayerView.ERROR_NETWORK_RESOURCE_DONT_EXIST, view.getLastErrorCode());
        assertTrue(view.isError());
    }

    /**
     * The HTML body at s1 must be reported as ERROR_TS_SEGMENT_INVALID.
     */
    @Test
    public void brokenSegmentReportsAnInvalidSegment() throws Exception {
        play("/broken/index.m3u8", true);
        waitFor(() -> events.contains(4));
        assertEquals(VideoPlayerView.ERROR_TS_SEGMENT_INVALID, view.getLastErrorCode());
    }

    @Test
    public void undecryptableSegmentReportsAnInvalidSegment() throws Exception {
        // 100 zero bytes are not a multiple of the 16-byte AES block, so CBC decryption of s1
        // fails; it must be reported as an invalid segment with playback stopped.
        server.put("/aes/s1.ts", new byte[100]);
        play("/aes/index.m3u8", true);
        waitFor(() -> events.contains(4));
        assertEquals(VideoPlayerView.ERROR_TS_SEGMENT_INVALID, view.getLastErrorCode());
        assertFalse(view.isPlaying());
    }
}
