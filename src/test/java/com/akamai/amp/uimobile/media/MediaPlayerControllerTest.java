/*
 * Robolectric tests of the mobile control bar in the demo activity. They cover showing and hiding
 * on touch, play/pause, the seek bar and time text, the live-only seek-to-live action, button
 * reports, the settings picker, a video plugin taking over the button, and the older generic
 * controller. Each test launches MainActivity on a VOD URL served by a loopback server and
 * records, in order, every code the controller reports. Tests that need playback call
 * playBehindTheLicenceCheck, which prepares the player directly. Work posted to the main looper
 * only runs as run() advances that looper's clock. The static helpers are shared with the quality
 * picker test.
 */
package com.akamai.amp.uimobile.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.akamai.amp.media.LoopbackHttp;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerViewExo;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.plugins.VideoBasedPlugin;
import com.akamai.amp.uimobile.R;
import com.akamai.amp.uimobile.listeners.IMediaPlayerControllerListener;
import com.akamai.ampdemoui.MainActivity;
import com.akamai.exoplayer2.host.MediaInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControllerTest {
    @Rule
    public final LoopbackHttp server = media();
    private String vod;
    private String live;
    private ActivityController<MainActivity> activity;
    private VideoPlayerContainer container;
    private MediaPlayerController controls;
    /**
     * Codes reported by the controller, in call order. Tests compare the whole list, so an extra
     * or missing report fails them.
     */
    private final List<Integer> clicks = new ArrayList<>();

    @Before
    public void startDemo() {
        // A VOD described as 120000 lasts 120 s, which shows up as the seek bar's max of 120. The
        // live description is anchored on the current wall clock, so it is rebuilt for each test.
        vod = server.describe("/vod.m3u8", MediaInfo.vod(120000).video(800000, 640, 360));
        live = server.describe("/live.m3u8", MediaInfo.live(System.currentTimeMillis() - 60000, 60000, 0).video(800000, 640, 360));
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_URL, vod)).setup();
        container = activity.get().findViewById(com.akamai.ampdemoui.R.id.playerViewCtrl);
        controls = activity.get().findViewById(com.akamai.ampdemoui.R.id.playerControls);
        // The events listener takes one int per button action, so appending it to the list is
        // enough.
        controls.setEventsListener(clicks::add);
    }

    @After
    public void stopDemo() {
        activity.pause().stop().destroy();
    }

    /**
     * A loopback server for the stand-in engine to read the media from. The engine decodes
     * nothing: it is told what the media at the URL holds (LoopbackHttp.describe).
     */
    public static LoopbackHttp media() {
        // Every path returns the same fixed bytes. What the player learns about the media comes
        // from describe().
        LoopbackHttp server = new LoopbackHttp();
        server.content = path -> "#EXT".getBytes();
        return server;
    }

    /** The licence refuses play(): playback begins behind it, as play() would go on. */
    public static VideoPlayerViewExo playBehindTheLicenceCheck(VideoPlayerContainer container, String url) {
        // The cast holds only while the container's player is the Exo view.
        VideoPlayerViewExo player = (VideoPlayerViewExo) container.getVideoPlayer();
        player.setMediaResource(new MediaResource(url, null));
        player.preparePlayback();
        // The engine reads the media on its own thread, then reports READY on the main looper.
        for (int i = 0; i < 250 && player.getPlaybackState() != 3; i++) {
            run(20);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // One more second of looper time flushes the work posted once the player is ready.
        run(1000);
        return player;
    }

    public static void run(long ms) {
        // Advances Robolectric's main looper clock by ms and runs each task that falls due within
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T find(int id) {
        return controls.findViewById(id);
    }

    private int icon() {
        // Tells which icon the button shows from the resource id its drawable was created from.
        return shadowOf(((ImageButton) find(R.id.androidsdk_playPauseCtrl)).getDrawable()).getCreatedFromResId();
    }

    private void touch(View view) {
        // Sends a single ACTION_DOWN at (10, 10) with down time 0. No ACTION_UP follows, and the
        // test shows that this alone toggles the bar.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void touchOnThePlayerShowsAndHidesTheBar() {
        assertEquals(View.VISIBLE, controls.getVisibility());
        touch(container.getVideoPlayer());
        assertEquals(View.INVISIBLE, controls.getVisibility());
        // The countdown that the touch restarted leaves the hidden bar hidden.
        run(6000);
        assertEquals(View.INVISIBLE, controls.getVisibility());
        touch(container.getVideoPlayer());
        assertEquals(View.VISIBLE, controls.getVisibility());

        // Once the app hides the bar, touches no longer bring it back.
        controls.showControlBar(false);
        touch(container.getVideoPlayer());
        assertEquals(View.INVISIBLE, controls.getVisibility());
    }

    @Test
    public void playPauseTogglesThePlayerAndItsIcon() {
        VideoPlayerViewExo player = playBehindTheLicenceCheck(container, vod);
        // Once playing, the button offers pause. Each click below gets 100 ms of looper time
        // before its check, and the two clicks report 1 then 0.
        assertEquals(R.drawable.androidsdk_playpausectrl_pause, icon());

        find(R.id.androidsdk_playPauseCtrl).performClick();
        run(100);
        assertTrue(player.isPaused());
        assertEquals(R.drawable.androidsdk_playpausectrl_play, icon());

        find(R.id.androidsdk_playPauseCtrl).performClick();
        run(100);
        assertFalse(player.isPaused());
        assertEquals(R.drawable.androidsdk_playpausectrl_pause, icon());
        assertEquals(Arrays.asList(1, 0), clicks);
    }

    @Test
    public void seekBarAndTimeFollowThePositionAndSeekingMovesThePlayer() {
        VideoPlayerViewExo player = playBehindTheLicenceCheck(container, vod);
        // Three seconds of playback keep the position under a minute, which the "00:%02d" format
        // below assumes.
        run(3000);
        SeekBar bar = find(R.id.androidsdk_seekbarCtrl);
        TextView time = find(R.id.androidsdk_seekbarTextCtrl);
        assertTrue(bar.isEnabled());
        assertEquals(120, bar.getMax());
        // The seek bar's progress is the timeline position in whole seconds.
        assertEquals(player.getCurrentTimelinePosition(), bar.getProgress());
        assertEquals(String.format("00:%02d", bar.getProgress()), time.getText().toString());

        // Setting the progress and then calling onStopTrackingTouch stands for releasing the
        // thumb. The player is at 65 s at once, with no looper run, and 65 s reads "01:05". The
        // seek reports code 2 and nothing else.
        bar.setProgress(65);
        controls.onStopTrackingTouch(bar);
        assertEquals(65, player.getCurrentStreamPosition());
        assertEquals("01:05", time.getText().toString());
        assertEquals(Arrays.asList(2), clicks);

        // Once paused with the button, releasing the thumb moves the player, which stays paused.
        find(R.id.androidsdk_playPauseCtrl).performClick();
        // The pause gets time to land before the second seek.
        run(500);
        bar.setProgress(10);
        controls.onStopTrackingTouch(bar);
        run(500);
        assertEquals(10, player.getCurrentStreamPosition());
        assertTrue(player.isPaused());
    }

    @Test
    public void liveStreamShowsTheSeekToLiveAction() {
        // Before playback the action is GONE. After a live stream is ready, the action is visible
        // and the seek bar is disabled.
        assertEquals(View.GONE, find(R.id.androidsdk_seekToLiveAction).getVisibility());
        playBehindTheLicenceCheck(container, live);
        SeekBar bar = find(R.id.androidsdk_seekbarCtrl);
        assertEquals(View.VISIBLE, find(R.id.androidsdk_seekToLiveAction).getVisibility());
        assertFalse(bar.isEnabled());
    }

    @Test
    public void fullscreenAndCaptionsButtonsReportToTheListener() {
        find(R.id.androidsdk_fullscreenCtrl).performClick();
        controls.showCCButtonWithCaptionsEnabled();
        find(R.id.androidSdkCCAction).performClick();
        find(R.id.androidSdkCCAction).performClick();
        // The fullscreen click reports 3. The two CC clicks report 5 then 4, so the CC button
        // alternates between two codes.
        assertEquals(Arrays.asList(3, 5, 4), clicks);
        assertFalse(clicks.contains(IMediaPlayerControllerListener.MEDIAPLAYERCONTROLLER_BUTTON_MUTE));
        // The layout holds no share button.
        assertNull(controls.getShareControlPos());
    }

    @Test
    public void settingsButtonOpensTheQualityPicker() {
        // The same button toggles the picker: a second click closes it.
        controls.showSettingsButton(true);
        find(R.id.androidsdk_settings).performClick();
        assertTrue(controls.isQualityPickerShowing());
        find(R.id.androidsdk_settings).performClick();
        assertFalse(controls.isQualityPickerShowing());
    }

    @Test
    public void anActivePluginKeepsTheControlsFromDrivingTheContent() {
        VideoPlayerViewExo player = playBehindTheLicenceCheck(container, vod);
        // Index 0 backs isPluginActive and index 1 backs isPluginPlaying. The array is shared with
        // the anonymous plugin, so the test both drives it and watches it.
        final boolean[] plugin = {true, true}; // active, playing
        controls.setVideoAdsPlayerView(plugin(plugin));
        // While the plugin is active, the click pauses the plugin and not the content: the plugin
        // stops, the icon turns to play, the player keeps playing and the listener hears nothing.
        find(R.id.androidsdk_playPauseCtrl).performClick();
        assertFalse(plugin[1]);
        assertEquals(R.drawable.androidsdk_playpausectrl_play, icon());
        assertFalse(player.isPaused());
        assertTrue(clicks.isEmpty());

        // Once the plugin is inactive, the same click pauses the content player instead.
        plugin[0] = false;
        find(R.id.androidsdk_playPauseCtrl).performClick();
        assertFalse(plugin[1]);
        assertTrue(player.isPaused());
    }

    /**
     * A plugin backed by the array. Any method of VideoBasedPlugin not overridden here keeps its
     * default.
     */
    private static VideoBasedPlugin plugin(final boolean[] plugin) {
        return new VideoBasedPlugin() {
            public boolean isPluginActive() { return plugin[0]; }
            public boolean isPluginPlaying() { return plugin[1]; }
            public void pausePluginContent() { plugin[1] = false; }
            public void resumePluginContent() { plugin[1] = true; }
        };
    }

    @Test
    public void theOlderGenericControlDrivesThePlayerToo() {
        // The older controller is built with no attributes and added beside the container, in the
        // same parent. It is bound to the container before playback starts, so that it sees
        // playback begin.
        com.akamai.amp.uimobile.generic.media.MediaPlayerController generic =
                new com.akamai.amp.uimobile.generic.media.MediaPlayerController(activity.get(), null);
        ((ViewGroup) container.getParent()).addView(generic);
        generic.setVideoPlayerView(container);
        VideoPlayerViewExo player = playBehindTheLicenceCheck(container, vod);
        // It sizes its bar once, when playback starts.
        SeekBar bar = generic.findViewById(R.id.androidsdk_seekbarCtrl);
        assertEquals(120, bar.getMax());
        assertTrue(bar.isEnabled());

        // No looper run is needed here: this controller's pause and seek show up in the player at
        // once.
        generic.findViewById(R.id.androidsdk_playPauseCtrl).performClick();
        assertTrue(player.isPaused());
        bar.setProgress(10);
        generic.onStopTrackingTouch(bar);
        assertEquals(10, player.getCurrentStreamPosition());
        assertNull(generic.getShareControlPos());

        // A playing plugin paused with the button shows the play icon.
        generic.setVideoAdsPlayerView(plugin(new boolean[] {true, true}));
        ImageButton playPause = generic.findViewById(R.id.androidsdk_playPauseCtrl);
        playPause.performClick();
        assertEquals(R.drawable.androidsdk_playpausectrl_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }
}
