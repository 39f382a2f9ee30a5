/*
 * Exercises the HARDWARE view against AkamaiHLSService. setUp binds the service through the shadow
 * application, describes the RTSP output for the MediaPlayer shadow, places the view in a frame,
 * and records its events and the segment bodies sent to its segment listener. content generates
 * the master playlist, the six-segment media playlists and synthetic TS bodies, which the loopback
 * server returns under /hw/. start invokes the private playContent by reflection and emits a
 * 640x360 surface change, and waitFor then polls while stepping the main looper. Reflection also
 * reads the view's MediaPlayer and connection and the service's native helper.
 */
package com.akamai.amp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;
import android.widget.FrameLayout;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.exceptions.BitrateNotSupportedException;
import com.akamai.amp.media.hls.AkamaiHLSService;
import com.akamai.amp.media.hls.NativeHelper;
import com.akamai.amp.media.hls.PlayingSegmentInfo;
import com.akamai.amp.utils.LicenseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * HARDWARE, constructed as the container does below Android 6, bound to AkamaiHLSService.
 * Playlists and segments come from a loopback HTTP server; the RTSP output the view plays is
 * described for the MediaPlayer shadow. Playback starts behind the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewHardwareTest {
    /**
     * The URL the view plays; setUp gives the MediaPlayer shadow a 12 s description for it,
     * matching six 2 s segments.
     */
    private static final String RTSP = "rtsp://localhost:7655/hls_stream.mp4";
    /**
     * Segments per media playlist, 2 s each, which makes a 12 s stream.
     */
    private static final int SEGMENTS = 6;

    /**
     * Synchronised because the service's threads add to it while the test thread reads; streams
     * over extended hold the list's own lock.
     */
    private final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<int[]> extended = Collections.synchronizedList(new ArrayList<int[]>());
    /**
     * Segment URLs whose reported body equals the bytes content serves for that file name.
     */
    private final List<String> segmentsSeen = Collections.synchronizedList(new ArrayList<String>());
    @Rule
    public final LoopbackHttp server = new LoopbackHttp();
    private String base;
    private AkamaiHLSService service;
    private VideoPlayerViewHardware view;

    @Before
    public void setUp() throws Exception {
        // Strips the four-character /hw/ prefix so content sees only the file name.
        server.content = path -> content(path.substring(4));
        base = server.url("/hw/");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Binding to AkamaiHLSService from the application returns this instance's binder, so the
        // view talks to the service the tests inspect.
        service = Robolectric.setupService(AkamaiHLSService.class);
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity.getApplication(), AkamaiHLSService.class), service.onBind(null));
        // Describes the RTSP source for the MediaPlayer shadow with a 12000 ms duration and a 100
        // ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RTSP), new ShadowMediaPlayer.MediaInfo(12000, 100));

        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        view = new VideoPlayerViewHardware(activity, new LicenseManager(activity));
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        view.addEventsListener(new IPlayerEventsListener() {
            public boolean onPlayerEvent(int code) {
                events.add(code);
                return true;
            }

            public boolean onPlayerExtendedEvent(int code, int value1, int value2) {
                extended.add(new int[]{code, value1, value2});
                return true;
            }
        });
        view.setSegmentInfoListener(new ISegmentInfoListener() {
            public boolean onPlayerExtendedEvent(int type, String url, byte[] info) {
                // Type 1 reports count only when the body matches the bytes served for the URL's
                // file name.
                if (type == 1 && Arrays.equals(info, content(url.substring(url.lastIndexOf('/') + 1)))) {
                    segmentsSeen.add(url);
                }
                return true;
            }

            public boolean onPlayerExtendedEvent(int type, String url, int value) {
                return true;
            }
        });
        // Runs 100 ms of main-looper work posted during setup.
        idle(100);
    }

    @After
    public void tearDown() throws Exception {
        // Stops playback and gives the looper 500 ms to run what stop posts.
        view.stop();
        idle(500);
    }

    /**
     * Serves bytes by file name. The master lists mid, low and high in that order, while the view
     * indexes them by ascending bandwidth. Other .m3u8 names, except those starting with missing,
     * get six 2 s segments named like mid_0.ts, and any other name returns null.
     */
    private static byte[] content(String name) {
        if (name.equals("master.m3u8")) {
            return ("#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.42e01e,mp4a.40.2\"\nmid.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=416x234,CODECS=\"avc1.42e01e,mp4a.40.2\"\nlow.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720,CODECS=\"avc1.42e01e,mp4a.40.2\"\nhigh.m3u8\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (name.endsWith(".m3u8") && !name.startsWith("missing")) {
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) {
                sb.append("#EXTINF:2.0,\n").append(name.replace(".m3u8", "_" + i + ".ts")).append('\n');
            }
            return sb.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
        }
        if (name.endsWith(".ts")) {
            // 400 packets of 188 bytes, each starting with the 0x47 sync byte and carrying a
            // second byte from the name's hash, so segments with different names differ.
            byte[] ts = new byte[188 * 400];
            for (int i = 0; i < ts.length; i += 188) {
                ts[i] = 0x47;
                ts[i + 1] = (byte) name.hashCode();
            }
            return ts;
        }
        return null;
    }

    /**
     * Steps the main looper's clock by ms without sleeping.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls for up to 20 s of wall time, stepping the looper 50 ms and sleeping 10 ms each round
     * so that both main-thread callbacks and background threads progress.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            idle(50);
            Thread.sleep(10);
        }
    }

    /**
     * Sets the resource, calls the private playContent(false, -1) by reflection, and then reports
     * a 640x360 surface change through the fake holder.
     */
    private void start(String playlist) throws Exception {
        view.setMediaResource(new MediaResource(base + playlist, null));
        Method m = VideoPlayerViewHardware.class.getDeclaredMethod("playContent", boolean.class, int.class);
        m.setAccessible(true);
        m.invoke(view, false, -1);
        ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).emitSurfaceChanged(0, 640, 360);
    }

    private void startPlaying() throws Exception {
        start("master.m3u8");
        waitFor("started", () -> events.contains(3));
    }

    /**
     * The service's NativeHelper, read from its private field; it is separate from the loopback
     * server field of the same name.
     */
    private NativeHelper server() throws Exception {
        Field f = AkamaiHLSService.class.getDeclaredField("mNativeHelper");
        f.setAccessible(true);
        return (NativeHelper) f.get(service);
    }

    /**
     * Clears events so that the event 8 waited for belongs to this switch, then returns the
     * bitrate in effect.
     */
    private int switchTo(int index) throws Exception {
        events.clear();
        view.setBitrateToPlay(index);
        waitFor("switch", () -> events.contains(8));
        return (int) view.getCurrentBitrate();
    }

    @Test
    public void mainPlaylistVariantsReachTheViewAndPlaybackStartsOnTheRtspUrl() throws Exception {
        // Start reports 14, 9 and 13 first. Variants are indexed by ascending bandwidth, with
        // 300000 at 0 and 1500000 at 2, while playback begins on the first listed variant, 800000.
        // Event 3 is followed immediately by 8, and the 12 s duration comes from the RTSP
        // description.
        startPlaying();
        assertEquals(List.of(14, 9, 13), events.subList(0, 3));
        assertEquals(3, view.getBitratesCount());
        assertEquals(300000, view.getBitrateByIndex(0));
        assertEquals(1500000, view.getBitrateByIndex(2));
        // The first variant of the playlist is where playback starts.
        assertEquals(800000, view.getCurrentBitrate());
        assertEquals(List.of(3, 8), events.subList(events.indexOf(3), events.indexOf(3) + 2));
        assertEquals(12, view.getStreamDuration());
        // The MediaPlayer must be playing the RTSP URL rather than the HTTP playlist.
        Field f = VideoPlayerViewHardware.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        assertEquals(DataSource.toDataSource(RTSP), shadowOf((android.media.MediaPlayer) f.get(view)).getDataSource());
        waitFor("position", () -> events.contains(0) && view.getCurrentStreamPosition() >= 1);
    }

    @Test
    public void segmentsDownloadAndReachTheServerStandIn() throws Exception {
        startPlaying();
        // Requests for mid show that the first listed variant is fetched. At least two buffers
        // must be queued in the native helper, and its position 0 must point at mid_0.ts.
        assertTrue(server.paths().contains("/hw/mid_0.ts") && server.paths().contains("/hw/mid_1.ts"));
        assertTrue(segmentsSeen.size() >= 2);
        assertTrue(server().getBuffersInQueue() >= 2);
        PlayingSegmentInfo info = new PlayingSegmentInfo();
        assertEquals(0, server().getCurrentPosition(info));
        assertTrue(info.path, info.path.endsWith("mid_0.ts"));
        // The service reports the download bandwidth in bits per second; the view's estimate and
        // the variant it recommends (above 800 kbit/s on loopback) go out as event 10.
        waitFor("bandwidth", () -> {
            synchronized (extended) {
                return extended.stream().anyMatch(e -> e[0] == 10 && e[1] == view.getLastMeasuredBandwidth() && e[2] > 0);
            }
        });
    }

    @Test
    public void seekGoesThroughTheServiceAndSucceedsAtItsOffset() throws Exception {
        startPlaying();
        events.clear();
        // Event 19 is reported synchronously, as the first code.
        view.seek(6);
        assertEquals(Integer.valueOf(19), events.get(0));
        assertTrue(view.isSeeking());
        waitFor("seek", () -> !view.isSeeking());
        assertTrue(events.contains(6));
        synchronized (extended) {
            // Bandwidth reports (10) may come in between; the seek's own report is 11 at its offset.
            assertTrue(extended.stream().anyMatch(e -> e[0] == 11 && e[1] == 6 && e[2] == 0));
        }
        assertTrue(view.getCurrentStreamPosition() >= 6);
    }

    /**
     * With events cleared, pause, resume and stop must report exactly 16, 15 and 2, in that order.
     */
    @Test
    public void pauseResumeAndStop() throws Exception {
        startPlaying();
        events.clear();
        view.pause();
        assertTrue(view.isPaused());
        view.resume();
        assertTrue(view.isPlaying());
        view.stop();
        assertEquals(List.of(16, 15, 2), events);
        assertFalse(view.isPlaying());
    }

    @Test
    public void serviceDeathLeavesPollingAndSeekWithoutTheService() throws Exception {
        // Calls the view's connection callback as if the service had died; after a second of
        // looper time, seek no longer enters the seeking state.
        startPlaying();
        Field f = VideoPlayerViewHardware.class.getDeclaredField("mConnection");
        f.setAccessible(true);
        ((ServiceConnection) f.get(view)).onServiceDisconnected(null);
        idle(1000);
        view.seek(6);
        assertFalse(view.isSeeking());
    }

    @Test
    public void bitrateSetUpAndDownRestartThroughTheService() throws Exception {
        // Index 2 is 1500000. A step down then gives 800000 and a step up 1500000 again, each
        // confirmed by event 8, and high_0.ts must be fetched after the first switch.
        startPlaying();
        assertEquals(1500000, switchTo(2));
        assertTrue(events.indexOf(5) < events.indexOf(6));
        waitFor("high segments", () -> server.paths().contains("/hw/high_0.ts"));
        events.clear();
        view.switchBitrateDown();
        waitFor("down", () -> events.contains(8));
        assertEquals(800000, view.getCurrentBitrate());
        events.clear();
        view.switchBitrateUp();
        waitFor("up", () -> events.contains(8));
        assertEquals(1500000, view.getCurrentBitrate());
    }

    @Test
    public void maxBitrateAndResolutionProtectionKeepTooLargeVariantsOut() throws Exception {
        // Starting index 2 would be 1280x720; with resolution protection on, the start steps down
        // one index to 800000.
        view.setStartingBitrateIndex(2);
        view.setAvoidIncompatibleVideoResolutions(true);
        startPlaying();
        // 1280x720 does not fit the default 320x470 mdpi screen: the start steps down.
        assertEquals(800000, view.getCurrentBitrate());
        assertFalse(view.isBitrateSupported(2));
        try {
            view.setBitrateToPlay(2);
            fail("1280x720 accepted");
        } catch (BitrateNotSupportedException expected) {
        }
        // With protection off and a 1000000 cap, index 2 is still refused without a restart: no
        // event 5 arrives and the bitrate stays at 800000.
        view.setAvoidIncompatibleVideoResolutions(false);
        view.setMaxBitrate(1000000);
        events.clear();
        view.setBitrateToPlay(2);
        assertFalse(events.contains(5));
        assertEquals(800000, view.getCurrentBitrate());
    }

    @Test
    public void missingPlaylistIsReportedWithItsErrorCode() throws Exception {
        // Names starting with missing return null from content, and the resulting 404 must surface
        // in both error codes.
        start("missing.m3u8");
        waitFor("error", () -> events.contains(4));
        assertEquals(VideoPlayerView.ERROR_NETWORK_RESOURCE_DONT_EXIST, view.getLastErrorCode());
        assertEquals(404, view.getLastHttpErrorCode());
    }
}
