/*
 * Tests the base view's shared behaviour on the Exo view that a new container makes for its
 * default mode. createView points the container at a loopback URL and adds a Recorder that logs
 * event codes and segment lines and answers every callback with one fixed result. Tests fire
 * events, audio-focus changes, noisy broadcasts and ad callbacks by hand, idling the main looper
 * wherever the view posts its reaction. The player's volume is read by reflection. The last test
 * waits for a debug report to arrive at the loopback server.
 */
package com.akamai.amp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.akamai.amp.LoopbackTestBase;
import com.akamai.amp.ads.AdsCount;
import com.akamai.amp.ads.AdsInfo;
import com.akamai.amp.ads.AlternativeTimelineListener;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.IErrorBeacon;
import com.akamai.amp.media.mute.MuteHelper;
import com.akamai.exoplayer2.SimpleExoPlayer;
import com.akamai.exoplayer2.host.MediaInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The base view's work, on the view the container makes for the default mode.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewTest extends LoopbackTestBase {

    /** Records events; answers each with the given result. */
    static class Recorder implements IPlayerEventsListener, ISegmentInfoListener {
        /**
         * Codes from onPlayerEvent, in order of delivery.
         */
        final List<Integer> events = new ArrayList<>();
        /**
         * One line per segment callback: the type, the URL, then the byte count or the int value.
         */
        final List<String> segments = new ArrayList<>();
        /**
         * Returned by every callback; a false result lets a test check how the view handles a
         * refusal.
         */
        final boolean result;
        Recorder(boolean result) { this.result = result; }
        @Override public boolean onPlayerEvent(int type) { events.add(type); return result; }
        @Override public boolean onPlayerExtendedEvent(int type, int p1, int p2) { return result; }
        @Override public boolean onPlayerExtendedEvent(int type, String url, byte[] info) {
            segments.add(type + " " + url + " " + info.length); return result; }
        @Override public boolean onPlayerExtendedEvent(int type, String url, int value) {
            segments.add(type + " " + url + " " + value); return result; }
    }

    private Application app;
    private VideoPlayerContainer container;
    private VideoPlayerView view;
    private final Recorder events = new Recorder(true);

    @Before
    public void createView() {
        app = RuntimeEnvironment.getApplication();
        container = newContainer();
        container.prepareResource(url("/stream.m3u8"));
        view = container.getVideoPlayer();
        view.addEventsListener(events);
    }

    /** Where the Exo view's playback begins once the licence allows it. */
    private void preparePlayer() {
        // The playlist body and the media description must both be in place before preparePlayback
        // loads the stream.
        server.put("/stream.m3u8", "#EXTM3U\n");
        server.describe("/stream.m3u8", MediaInfo.vod(60000));
        view.setMediaResource(new MediaResource(url("/stream.m3u8"), null));
        ((VideoPlayerViewExo) view).preparePlayback();
    }

    /**
     * Follows two private fields, the view's exo wrapper and then its player, to read the real
     * player's volume; renaming either breaks the test at run time.
     */
    private float playerVolume() throws Exception {
        Field exo = VideoPlayerViewExo.class.getDeclaredField("exo");
        exo.setAccessible(true);
        Object wrapper = exo.get(view);
        Field player = wrapper.getClass().getDeclaredField("player");
        player.setAccessible(true);
        return ((SimpleExoPlayer) player.get(wrapper)).getVolume();
    }

    @Test
    public void eventsReachEveryListenerAndListenersMayLeaveDuringDelivery() {
        Recorder refusing = new Recorder(false);
        Recorder last = new Recorder(true);
        // Adding the same listener twice has no effect: the logs show refusing was called once.
        view.addEventsListener(refusing);
        view.addEventsListener(refusing);
        view.addEventsListener(last);
        // One false answer makes the result false, but every listener is still called, once.
        assertFalse(view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED));
        assertEquals("[16]", events.events.toString());
        assertEquals("[16]", refusing.events.toString());
        assertEquals("[16]", last.events.toString());

        // The container leaves the list while the destroy event is delivered; the rest still get it.
        view.onDestroy();
        assertTrue(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_APP_ON_DESTROY));
        assertTrue(last.events.contains(IPlayerEventsListener.PLAYER_EVENT_APP_ON_DESTROY));
        // After destroy the recorder hears nothing more, and with no refusal the result is true.
        assertTrue(view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE));
        assertFalse(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE));
    }

    @Test
    public void segmentInfoStopsAtTheFirstListenerThatRefuses() {
        Recorder first = new Recorder(false);
        Recorder second = new Recorder(true);
        // The second call adds a listener after the first one; it does not replace it.
        view.setSegmentInfoListener(first);
        view.setSegmentInfoListener(second);
        // first answers false, so second is never called; the logged line is type 2, the URL and
        // the value.
        view.onSegmentProgress("seg1.ts", 1200);
        assertEquals("[2 seg1.ts 1200]", first.segments.toString());
        assertTrue(second.segments.isEmpty());
        // With first removed, second is at the head of the list and receives the next segment.
        view.removeSegmentInfoListener(first);
        view.onSegmentProgress("seg2.ts", 5);
        assertEquals("[2 seg2.ts 5]", second.segments.toString());
    }

    @Test
    public void progressBarFollowsLoadingAndStart() {
        View bar = new View(app);
        view.setProgressBarControl(bar);
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_LOAD_REQUESTED);
        // The bar is updated in a posted step, so the looper must run before its visibility is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_STARTED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, bar.getVisibility());
        // Each of the two fired codes is followed by a code the view fires itself, which gives
        // four entries.
        assertEquals("[14, 29, 3, 30]", events.events.toString());
    }

    @Test
    public void audioFocusLossPausesAndGainResumesAndDuckingLowersTheVolume() throws Exception {
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        preparePlayer();
        // onResume requests audio focus; the shadow records that request and its listener.
        view.onResume();
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;

        // Ducking lowers the player to MuteHelper.DUCK_VOLUME, and the following gain restores it
        // to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(MuteHelper.DUCK_VOLUME, playerVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, playerVolume(), 0.001f);

        events.events.clear();
        // A transient loss requests a pause but no resume; the resume request comes only with the
        // next gain.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED));
        assertFalse(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_RESUME_REQUESTED));

        // A full loss gives the focus back, so the next resume asks again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        // The new request carries a new listener, which shows that focus was requested again.
        view.resumeAndRequestAudioFocus();
        assertTrue(audio.getLastAudioFocusRequest().listener != focus);
    }

    @Test
    public void becomingNoisyPausesOnlyBetweenPlayRequestAndStop() {
        // After the play request, the noisy broadcast, delivered when the looper idles, becomes a
        // pause request.
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_PLAY_REQUESTED);
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED));

        // After stop, the same broadcast produces no pause request.
        view.stop();
        events.events.clear();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_PAUSE_REQUESTED));
    }

    @Test
    public void muteStateIsKeptAndReappliedOnResume() throws Exception {
        preparePlayer();
        view.mute();
        assertTrue(view.isMuted());
        assertEquals(0f, playerVolume(), 0.001f);
        // A volume set while muted is not applied: resume reapplies the mute, 0.
        view.setVolume(0.5f);
        view.onResume();
        assertEquals(0f, playerVolume(), 0.001f);
        // Unmuting gives full volume 1, not the 0.5 that was set while muted.
        view.setMuteState(false);
        assertFalse(view.isMuted());
        assertEquals(1f, playerVolume(), 0.001f);
    }

    @Test
    public void allPlaybackCompletedWaitsForTheLastPostroll() {
        // With no ads loaded, the content's end completes all playback at once.
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED));

        events.events.clear();
        // Once an ad is loaded, the content's end no longer completes playback by itself.
        view.onAdsLoaded(new AdsCount(1));
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_FINISHED);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A break that ends with no postroll started does not complete playback.
        view.onAdBreakEnded();
        AdsInfo ad = new AdsInfo();
        ad.position = AdsInfo.POSTROLL;
        ad.adIndex = 1;
        ad.totalAds = 2;
        // Postroll 1 of 2: when its break ends, one postroll is still to play.
        view.onAdsStarted(ad);
        view.onAdBreakEnded();
        assertFalse(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED));
        // Postroll 2 of 2 is the last, so the end of its break fires ALL_PLAYBACK_COMPLETED.
        ad.adIndex = 2;
        view.onAdsStarted(ad);
        view.onAdBreakEnded();
        assertTrue(events.events.contains(IPlayerEventsListener.PLAYER_EVENT_TYPE_ALL_PLAYBACK_COMPLETED));
    }

    @Test
    public void timelineMapsStreamAndContentPositionsOnlyWhenAsked() {
        view.setTimelineListener(new AlternativeTimelineListener() {
            @Override public int getTimelinePosition(int streamPosition) { return streamPosition + 7; }
            @Override public int getStreamPosition(int timelinePosition) { return timelinePosition - 7; }
        });
        int stream = view.getCurrentStreamPosition();
        // The mapping is ignored until useContentTimeline(true) is called.
        assertEquals(stream, view.getCurrentTimelinePosition());
        view.useContentTimeline(true);
        assertEquals(stream + 7, view.getCurrentTimelinePosition());
        // The millisecond value is the mapped seconds value times 1000.
        assertEquals((stream + 7) * 1000, view.getCurrentTimelinePositionMS());
        // 20 - 7 = 13: the reverse mapping takes a timeline position back to a stream position.
        assertEquals(13, view.getTimelineStreamPosition(20));
    }

    @Test
    public void errorBeaconHearsErrorsAndRecovery() {
        // Until a beacon is set, the container serves as the view's error beacon.
        assertSame(container, view.getErrorBeacon());
        final List<String> calls = new ArrayList<>();
        view.setErrorBeacon(new IErrorBeacon() {
            @Override public void onErrorTriggered() { calls.add("error"); }
            @Override public void onPlaybackBackNormal() { calls.add("normal"); }
        });
        // An error reports the fault, the position update then reports recovery, and the
        // chunk-load event adds no further call.
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_ERROR);
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_POSITION_UPDATE);
        view.fireEvent(IPlayerEventsListener.PLAYER_EVENT_CHUNK_LOAD_COMPLETE);
        assertEquals("[error, normal]", calls.toString());
    }

    @Test
    public void debugReportIsPostedToTheDebugUrlAndServerParametersAreLoaded() throws Exception {
        // The engines that report (here the native-basic one) post it on their errors.
        VideoPlayerContainer basic = newContainer();
        // A second container in native-basic mode at an .mp4 path; the Exo view from createView
        // plays no part here.
        basic.setDefaultMode(VideoPlayerContainer.MODE_NATIVE_BASIC);
        basic.prepareResource(url("/stream.mp4"));
        VideoPlayerView reporter = basic.getVideoPlayer();
        reporter.setMediaResource(new MediaResource(url("/stream.mp4"), null));
        // %DEVICE and %ERRORCODE are filled in when the report is posted: the device becomes a
        // value with no % or &, and the error code is 0 because no error has occurred.
        reporter.setDebugUrl(url("/debug?device=%DEVICE&error=%ERRORCODE"));
        reporter.postDebugData();
        // The post completes asynchronously, so the test polls until the server has received it.
        await(() -> server.request("/debug") != null);
        LoopbackHttp.Request report = server.request("/debug");
        assertEquals("POST", report.method);
        assertTrue(report.uri, report.uri.matches("/debug\\?device=[^%&]+&error=0"));
        // The body is multipart with boundary *****; it opens with that boundary, then an Id line,
        // and contains the stream URL and the log section.
        assertTrue(report.headers.getFirst("Content-Type").endsWith("boundary=*****"));
        assertTrue(report.body, report.body.startsWith("--*****\r\n\r\nId: "));
        assertTrue(report.body, report.body.contains("Url: " + url("/stream.mp4")));
        assertTrue(report.body.contains("********* LOG **********"));

        // Loading also completes asynchronously; the IP and port must match the loopback server's.
        reporter.loadServerParameters();
        await(() -> "127.0.0.1".equals(reporter.getServerIp()));
        assertEquals(server.port(), reporter.getServerPort());
    }
}
