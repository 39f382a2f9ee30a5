/*
 * Tests VideoPlayerContainer as an app drives it. It covers preparing resources through each
 * overload and mode, building a resource from a Media object or media JSON, loading and replacing
 * posters, reacting to connectivity broadcasts, and switching streams after long rebuffering.
 * Tests use the container and AppCallbacks from ContainerTestBase and the loopback server. Where a
 * real player must reach a playback state, MediaInfo describes the stream to the engine and
 * startPlayback does what play() does past the licence check. Main-looper work runs through
 * shadowOf idle or idleFor, and background work through await.
 */
package com.akamai.amp.media;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.akamai.amp.media.elements.Media;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.elements.Source;
import com.akamai.amp.media.exowrapper2.DrmScheme;
import com.akamai.amp.media.networking.IConnectionSwitchCallback;
import com.akamai.amp.poster.Poster;
import com.akamai.exoplayer2.host.MediaInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerContainerTest extends ContainerTestBase {

    /**
     * Counts direct children that are instances of the type, subclasses included. It shows that
     * replaced views or posters leave a single one.
     */
    private int childrenOf(Class<?> type) {
        int n = 0;
        for (int i = 0; i < container.getChildCount(); i++) if (type.isInstance(container.getChildAt(i))) n++;
        return n;
    }

    // Job 1
    @Test
    public void prepareResourceCreatesTheExoViewAndTellsTheApp() {
        String url = server.url("/live/master.m3u8");
        container.prepareResource(url);

        // prepareResource reports synchronously: both callbacks are recorded before it returns.
        assertEquals(asList("created", "ready"), app.calls);
        assertEquals(VideoPlayerContainer.MODE_EXO, container.getMode());
        assertTrue(container.getVideoPlayer() instanceof VideoPlayerViewExo);
        assertSame(container, container.getVideoPlayer().getParent());
        assertEquals(url, app.resource.getUrl());
    }

    @Test
    public void overloadsCarryMimeTypeExtensionAndDrmKey() {
        String url = server.url("/vod/stream");
        container.prepareResource(url, "application/x-mpegURL");
        assertEquals("application/x-mpegURL", app.resource.getMimeType());

        container.prepareResourceWithExtension(url, "m3u8");
        assertEquals("m3u8", app.resource.getExtension());

        String license = server.url("/license");
        container.prepareResource(url, DrmScheme.WIDEVINE, license);
        assertSame(DrmScheme.WIDEVINE, app.resource.getSelectedScheme());
        assertEquals(license, app.resource.getDRMKey(DrmScheme.WIDEVINE).getLicenseURL());

        assertEquals(asList("created", "ready", "created", "ready", "created", "ready"), app.calls);
        // Three prepares give three created and ready pairs, yet only one view is a child, so each
        // prepare replaces the previous view.
        assertEquals(1, childrenOf(VideoPlayerView.class));
    }

    @Test
    public void defaultModeIsKeptOrMappedForThisAndroid() {
        container.setDefaultMode(VideoPlayerContainer.MODE_SOFTWARE);
        container.prepareResource(server.url("/a.m3u8"));
        // A requested MODE_SOFTWARE is mapped to MODE_HARDWARE_ADVANCED on the Android level
        // Robolectric runs.
        assertEquals(VideoPlayerContainer.MODE_HARDWARE_ADVANCED, container.getMode());
        assertTrue(container.getVideoPlayer() instanceof VideoPlayerViewHardwareAdvanced);

        container.setDefaultMode(VideoPlayerContainer.MODE_NONE);
        container.prepareResource(server.url("/b.m3u8"));
        // MODE_NONE falls back to EXO.
        assertEquals(VideoPlayerContainer.MODE_EXO, container.getMode());
        assertTrue(container.getVideoPlayer() instanceof VideoPlayerViewExo);
    }

    // Job 3
    @Test
    public void setMediaDataPrefersHlsAndCarriesTheMediaFields() throws Exception {
        String hls = server.url("/m/master.m3u8"), mp4 = server.url("/m/video.mp4"), license = server.url("/lic");
        // The HLS source is chosen over the MP4 one. The playready drm key becomes the selected
        // scheme with its licence URL.
        container.setMediaData("{\"media\":{\"title\":\"Clip\",\"duration\":90,\"metadata\":{\"show\":\"S1\"},"
                + "\"source\":[{\"src\":\"" + hls + "\",\"type\":\"application/x-mpegURL\"},"
                + "{\"src\":\"" + mp4 + "\",\"type\":\"video/mp4\"}],"
                + "\"drmKeys\":[{\"scheme\":\"playready\",\"licenseUrl\":\"" + license + "\"}]}}");

        assertEquals(asList("created", "ready"), app.calls);
        MediaResource r = app.resource;
        assertEquals(hls, r.getUrl());
        assertEquals("Clip", r.getTitle());
        assertEquals(90, r.getDuration());
        assertEquals("S1", r.getMetadata().getString("show"));
        assertSame(DrmScheme.PLAYREADY, r.getSelectedScheme());
        assertEquals(license, r.getDRMKey(DrmScheme.PLAYREADY).getLicenseURL());

        Media media = new Media();
        media.addSource(new Source(mp4, "video/mp4"));
        media.addSource(new Source(server.url("/m/x.mpd"), "application/dash+xml"));
        // With no HLS source, MP4 is chosen over DASH, which the next test shows is not usable on
        // its own.
        container.setMedia(media);
        assertEquals(mp4, app.resource.getUrl());
    }

    @Test
    public void missingMediaOrNoUsableSourceIsAnError() {
        String error = "error VIDEO_PLAYER_CONTAINER_ERROR";
        // Four bad inputs follow: null media, text that is not JSON, media without sources, and a
        // single DASH source given as an object.
        container.setMedia(null);
        container.setMediaData("not json");
        container.setMediaData("{\"media\":{\"title\":\"No sources\"}}");
        container.setMediaData("{\"media\":{\"source\":{\"src\":\"" + server.url("/x.mpd") + "\",\"type\":\"application/dash+xml\"}}}");

        // Each bad input reports the container error once and creates no view.
        assertEquals(asList(error, error, error, error), app.calls);
        assertNull(container.getVideoPlayer());

        String next = server.url("/next.m3u8");
        // After the errors the container still prepares normally.
        container.prepareResource(next, DrmScheme.WIDEVINE, server.url("/license"));
        assertEquals(next, app.resource.getUrl());
    }

    // Job 5
    @Test
    public void posterIsDownloadedShownReplacedAndRemoved() throws Exception {
        String url = server.put("/poster.png", png());
        // The poster downloads the PNG in the background, so await waits for its drawable.
        container.loadPoster(url);
        Poster first = container.getPoster();
        assertSame(container, first.getParent());
        await(() -> first.getDrawable() != null);

        // Loading again fetches the image a second time and swaps in a new Poster, leaving exactly
        // one child.
        container.loadLatestPoster();
        Poster latest = container.getPoster();
        assertNotSame(first, latest);
        assertEquals(1, childrenOf(Poster.class));
        await(() -> latest.getDrawable() != null);
        assertEquals(2, server.hits("/poster.png"));

        container.removePoster();
        assertNull(container.getPoster());
        assertEquals(0, childrenOf(Poster.class));
    }

    /** What play() does behind the licence check. */
    private VideoPlayerViewExo startPlayback() {
        VideoPlayerViewExo view = (VideoPlayerViewExo) container.getVideoPlayer();
        view.setMediaResource(app.resource);
        view.preparePlayback();
        return view;
    }

    @Test
    public void posterGoesAwayWhenPlaybackStartsUnlessAudioOnly() throws Exception {
        // The server returns a bare playlist, while MediaInfo tells the engine the content: audio
        // only for one, video and audio for the other.
        String audio = server.put("/a.m3u8", "#EXTM3U\n"), video = server.put("/v.m3u8", "#EXTM3U\n");
        MediaInfo.addMediaInfo(audio, MediaInfo.vod(60000).audio("en", "en"));
        MediaInfo.addMediaInfo(video, MediaInfo.vod(60000).video(800000, 640, 360).audio("en", "en"));
        String image = server.put("/p.png", png());
        for (String url : asList(audio, video)) {
            Media media = new Media();
            media.setPoster(image);
            media.addSource(new Source(url, "application/x-mpegURL"));
            container.setMedia(media);
            Poster poster = container.getPoster();
            assertSame(container, poster.getParent());
            await(() -> poster.getDrawable() != null);

            VideoPlayerViewExo view = startPlayback();
            await(() -> view.getPlaybackState() == 3);
            // Once the view reaches state 3, the poster stays only for the audio-only stream.
            assertEquals(url == audio, container.getPoster() == poster);
        }
        // Setting the video media replaced the kept audio poster, and playback then removed it, so
        // no poster is left.
        assertEquals(0, childrenOf(Poster.class));
    }

    @Test
    public void preparingAnotherStreamStopsTheOldPlayer() throws Exception {
        String url = server.put("/one.m3u8", "#EXTM3U\n");
        MediaInfo.addMediaInfo(url, MediaInfo.vod(60000).video(800000, 640, 360));
        container.prepareResource(url);
        VideoPlayerViewExo first = startPlayback();
        await(() -> first.getPlaybackState() == 3);
        container.prepareResource(server.url("/two.m3u8"), "application/x-mpegURL");
        // Preparing another stream stops the player that was playing, before the old view is
        // replaced.
        assertFalse(first.isPlaying());
    }

    // Job 6
    private void network(boolean connected) {
        // Sets the active network to a connected Wi-Fi or to none, then broadcasts
        // CONNECTIVITY_ACTION. Idling the main looper delivers it before the helper returns.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectivityChangesReachTheCallbackWhileRegistered() {
        final List<String> seen = new ArrayList<>();
        IConnectionSwitchCallback callback = new IConnectionSwitchCallback() {
            @Override public void onConnect() { seen.add("connect"); }
            @Override public void onDisconnect() { seen.add("disconnect"); }
        };
        container.enableAutoRecovery(callback);
        network(false);
        network(true);
        // While registered, each change reaches the callback in order.
        assertEquals(asList("disconnect", "connect"), seen);

        container.unregisterNetworkSwitchReceiver();
        network(false);
        container.enableAutoRecoveryIfPreviouslyRegistered();
        network(true);
        // The disconnect sent while unregistered is missed, and
        // enableAutoRecoveryIfPreviouslyRegistered restores delivery of the next connect.
        assertEquals(asList("disconnect", "connect", "connect"), seen);

        container.prepareResource(server.url("/s.m3u8"));
        container.getVideoPlayer().onDestroy();
        network(false);
        // Destroying the view stops delivery, so the last disconnect adds nothing.
        assertEquals(3, seen.size());
    }

    @Test
    public void reconnectingPreparesTheExoPlayerAgain() throws Exception {
        String url = server.put("/r/master.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg0.ts\n#EXT-X-ENDLIST\n");
        MediaInfo.addMediaInfo(url, MediaInfo.vod(60000).video(800000, 640, 360));
        container.prepareResource(url);
        VideoPlayerViewExo view = (VideoPlayerViewExo) container.getVideoPlayer();
        // Only the resource is set; preparePlayback is not called, so the connect broadcast is
        // what prepares the player.
        view.setMediaResource(app.resource);

        container.enableAutoRecovery(3, 5);
        network(true);
        await(() -> view.getPlaybackState() == 3);
        // The connect made the player fetch the playlist once.
        assertEquals(1, server.hits("/r/master.m3u8"));
        network(true); // a ready player is left alone
        assertEquals(1, server.hits("/r/master.m3u8"));
    }

    @Test
    public void streamIsPreparedAgainWhenRebufferingOutlastsTheLimit() {
        container.prepareResource(server.url("/first.m3u8"));
        container.enableStreamAutoRecovery(server.url("/backup.m3u8"), 500);
        VideoPlayerView first = container.getVideoPlayer();

        // A rebuffer that ends leaves the view in place, even after 1 s, longer than the 500 ms
        // limit.
        first.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
        first.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_END_REBUFFERING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(first, container.getVideoPlayer());

        first.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
        // An unended rebuffer lasting 600 ms passes the 500 ms limit, so the container prepares
        // the backup URL in a new view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        VideoPlayerView second = container.getVideoPlayer();
        assertNotSame(first, second);
        assertEquals(server.url("/backup.m3u8"), app.resource.getUrl());

        second.fireEvent(IPlayerEventsListener.PLAYER_EVENT_TYPE_START_REBUFFERING);
        // Recovery also watches the replacement view and replaces it again the same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotSame(second, container.getVideoPlayer());
        assertNotNull(container.getVideoPlayer());
    }
}
