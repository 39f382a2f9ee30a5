/*
 * Drives the native-basic player view, as a container in native-basic mode builds it, through
 * loading, playing, pausing, seeking, rebuffering, errors, volume and layout, using Robolectric's
 * MediaPlayer shadow. setUp registers the shadow's media info for the URL and places the recording
 * listener ahead of the container. start calls the view's private startPlayback by reflection, so
 * no licence is involved. Each test advances the main looper with idle so the shadow can prepare,
 * play and complete, then checks the event codes the listener recorded.
 */
package com.akamai.amp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.akamai.amp.media.elements.MediaResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * NATIVE_BASIC as the container creates it (MODE_NATIVE_BASIC). Playback starts behind the
 * licence check, at the code play() runs once shouldAllowPlayback() allowed it; the MediaPlayer
 * shadow plays the media described for the test's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewNativeBasicTest {
    /**
     * The shadow matches this string against the media info registered in setUp, so the same URL
     * is passed to setMediaResource and to startPlayback.
     */
    private static final String URL = "http://127.0.0.1/native/clip.mp4";

    /**
     * Event codes in delivery order; tests clear it to compare only what follows a given step.
     */
    private final List<Integer> events = new ArrayList<Integer>();
    /**
     * Each extended event stored as {code, value1, value2}; the seek test reads the last entry.
     */
    private final List<int[]> extended = new ArrayList<int[]>();
    private VideoPlayerContainer container;
    private VideoPlayerViewNativeBasic view;
    private MediaInfo media;

    /**
     * Answers true to both kinds of event so that delivery goes on to the listeners after it, the
     * container among them.
     */
    private final IPlayerEventsListener listener = new IPlayerEventsListener() {
        public boolean onPlayerEvent(int code) {
            events.add(code);
            return true;
        }

        public boolean onPlayerExtendedEvent(int code, int value1, int value2) {
            extended.add(new int[]{code, value1, value2});
            return true;
        }
    };

    /**
     * The media info must be registered before start, because the shadow resolves the data source
     * when playback sets it.
     */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new VideoPlayerContainer(activity);
        activity.setContentView(container);
        container.setDefaultMode(VideoPlayerContainer.MODE_NATIVE_BASIC);
        container.prepareResource(URL);
        // MODE_NATIVE_BASIC makes the container's player a VideoPlayerViewNativeBasic, which this
        // cast depends on.
        view = (VideoPlayerViewNativeBasic) container.getVideoPlayer();
        view.addEventsListener(listener);
        // The container answers false to extended events, which stops their delivery: it goes last.
        view.removeEventsListener(container);
        view.addEventsListener(container);
        // 10000 ms of media that prepares in 100 ms: the view reports a duration of 10, and 2500 +
        // 9000 ms of idling carries playback past the end.
        media = new MediaInfo(10000, 100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), media);
    }

    @After
    public void tearDown() {
        if (container.getVideoPlayer() != null) {
            container.getVideoPlayer().stop();
        }
        // Lets the messages that stop posted run before the next test starts.
        idle(600);
    }

    /**
     * Calls the private startPlayback directly, the point that play() reaches once the licence
     * check allows it, so these tests need no licence; the resource is set first so the view holds
     * it when playback begins.
     */
    private void start(boolean audioOnly) throws Exception {
        view.setMediaResource(new MediaResource(URL, null));
        Method m = VideoPlayerViewNativeBasic.class.getDeclaredMethod("startPlayback", String.class, boolean.class);
        m.setAccessible(true);
        m.invoke(view, URL, audioOnly);
    }

    /**
     * A video start waits for its surface: emitSurfaceChanged supplies a 640x360 one, and 2500 ms
     * of idling covers the 100 ms preparation and lets playback run.
     */
    private void startVideo() throws Exception {
        start(false);
        ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).emitSurfaceChanged(0, 640, 360);
        idle(2500);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the view's private mMediaPlayer field; renaming that field breaks these tests at run
     * time, not at compile time.
     */
    private MediaPlayer player() throws Exception {
        Field f = VideoPlayerViewNativeBasic.class.getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(view);
    }

    /**
     * Fetches a listener the view installed, from the platform class's private field, so a test
     * can call it with chosen values.
     */
    private static Object listenerOf(MediaPlayer mp, String field) throws Exception {
        Field f = MediaPlayer.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(mp);
    }

    @Test
    public void videoLoadsOnSurfaceThenStartsReportsPositionAndFinishes() throws Exception {
        start(false);
        // Without a surface only two codes have fired; the third arrives once the surface is
        // supplied.
        assertEquals(List.of(14, 9), events);
        ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).emitSurfaceChanged(0, 640, 360);
        idle(2500);
        assertEquals(List.of(14, 9, 13), events.subList(0, 3));
        assertTrue(events.contains(3));
        assertTrue(events.contains(0));
        assertEquals(10, view.getStreamDuration());
        // After 2500 ms of idling, less the 100 ms of preparation, the position is at least 1
        // second.
        assertTrue(view.getCurrentStreamPosition() >= 1);
        assertFalse(view.isAudioOnly());

        // 2500 + 9000 = 11500 ms of looper time, past the 10000 ms end.
        idle(9000);
        // Finished, then all playback completed (no postrolls).
        assertEquals(List.of(2, 28), events.subList(events.size() - 2, events.size()));
        assertTrue(view.isFinished());
    }

    @Test
    public void audioPlaysWithoutASurface() throws Exception {
        // Audio needs no surface, so idling alone lets playback start.
        start(true);
        idle(2500);
        assertTrue(events.contains(3));
        assertTrue(view.isPlaying());
        assertTrue(view.isAudioOnly());
    }

    @Test
    public void pauseResumeAndStopFireTheirEventsStopNotFinished() throws Exception {
        startVideo();
        events.clear();
        view.pause();
        assertTrue(view.isPaused());
        view.resume();
        assertTrue(view.isPlaying());
        view.stop();
        idle(100);
        assertFalse(view.isPlaying());
        // A stop is not the end of the media: no FINISHED (2), so no ALL_PLAYBACK_COMPLETED (28).
        assertEquals(List.of(16, 15, 21), events);
    }

    @Test
    public void seekFiresStartBufferingAndSucceedsAtTheTarget() throws Exception {
        startVideo();
        events.clear();
        // The first two codes fire at once, before any idling; the success code comes only after
        // the shadow completes the seek.
        view.seek(6);
        assertEquals(List.of(19, 5), events);
        idle(1200);
        assertTrue(events.contains(6));
        assertFalse(view.isSeeking());
        // The last extended event carries the seek target, 6, as its first value.
        assertEquals(11, extended.get(extended.size() - 1)[0]);
        assertEquals(6, extended.get(extended.size() - 1)[1]);
        assertTrue(view.getCurrentStreamPosition() >= 6);
    }

    @Test
    public void bufferingUnderrunCountsARebufferWithItsTimeAndPercentage() throws Exception {
        // The underrun begins 3000 ms into the media and lasts 2000 ms.
        media.scheduleBufferUnderrunAtOffset(3000, 2000);
        startVideo();
        events.clear();
        // Moves the media clock past the 3000 ms offset, so the underrun is under way while the
        // thread sleeps.
        idle(1500);
        // The rebuffering time is taken from the wall clock.
        Thread.sleep(1100);
        // 4500 ms more covers the rest of the underrun, so buffering ends and playback continues.
        idle(4500);
        assertTrue(events.toString(), events.contains(5));
        assertTrue(events.toString(), events.indexOf(6) > events.indexOf(5));
        assertEquals(1, view.getRebuffers());
        assertTrue(view.getRebufferingTime() >= 1);

        MediaPlayer mp = player();
        ((MediaPlayer.OnBufferingUpdateListener) listenerOf(mp, "mOnBufferingUpdateListener")).onBufferingUpdate(mp, 40);
        assertEquals(40, view.getBufferingPercentage());
    }

    @Test
    public void mediaPlayerErrorFiresErrorWithItsCode() throws Exception {
        // An error 1000 ms into playback with an I/O extra; the view reports it as
        // ERROR_NETWORK_UNAVAILABLE.
        media.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        startVideo();
        assertTrue(events.contains(4));
        assertTrue(view.isError());
        assertEquals(VideoPlayerView.ERROR_NETWORK_UNAVAILABLE, view.getLastErrorCode());
    }

    @Test
    public void dataSourceFailureFiresErrorWithItsCode() throws Exception {
        // Setting this data source now throws, so playback fails before any preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
        startVideo();
        assertTrue(events.contains(4));
        assertTrue(view.isError());
        assertEquals(VideoPlayerView.ERROR_NETWORK_UNAVAILABLE, view.getLastErrorCode());
    }

    @Test
    public void muteVolumeAndActivityPauseResumeReachTheMediaPlayer() throws Exception {
        startVideo();
        ShadowMediaPlayer smp = shadowOf(player());
        view.setVolume(0.2f);
        assertEquals(0.2f, smp.getLeftVolume(), 0.001f);
        view.mute();
        assertEquals(0f, smp.getLeftVolume(), 0.001f);
        events.clear();
        // The container's pause and resume reach the view and fire their codes; the muted volume
        // of 0 survives both.
        container.onPause();
        container.onResume();
        assertEquals(List.of(17, 18), events.subList(0, 2));
        assertEquals(0f, smp.getLeftVolume(), 0.001f);
        // Unmuting restores full volume 1, not the 0.2 that was set before muting.
        view.unmute();
        assertEquals(1f, smp.getLeftVolume(), 0.001f);
    }

    @Test
    public void videoSizeAndFullscreenModesLayTheViewOut() throws Exception {
        startVideo();
        MediaPlayer mp = player();
        events.clear();
        ((MediaPlayer.OnVideoSizeChangedListener) listenerOf(mp, "mOnVideoSizeChangedListener")).onVideoSizeChanged(mp, 1280, 720);
        assertEquals(List.of(12), events);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // With the width fixed at 1080, 1080 × 720 / 1280 = 607.5, which truncates to 607 and
        // keeps the video's shape.
        assertEquals(607, view.getMeasuredHeight());

        view.setFullScreenMode(VideoPlayerView.FULLSCREEN_MODE_NONE);
        // With no full-screen mode, the layout width follows the video's 1280.
        assertEquals(1280, view.getLayoutParams().width);
        assertFalse(view.isFullScreen());
        view.setFullScreen(true);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
        assertEquals(VideoPlayerView.FULLSCREEN_MODE_TOTAL, view.getFullScreenMode());
    }

    @Test
    public void abortRequestedThroughTheContainerEndsThePlayRequest() {
        // Because the abort is set before play, play fires no load request (14), ends on code 23,
        // and the container drops its player.
        container.abortPlayback(true);
        view.play(new MediaResource(URL, null));
        assertFalse(events.contains(14));
        assertEquals(Integer.valueOf(23), events.get(events.size() - 1));
        assertNull(container.getVideoPlayer());
    }
}
