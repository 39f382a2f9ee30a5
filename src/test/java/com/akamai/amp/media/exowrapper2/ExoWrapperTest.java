/*
 * Drives the player wrapper through the view of a container set up by the shared base class,
 * against a local server that describes each stream. Each test starts a stream, or creates it and
 * prepares it later. It then changes quality, audio, captions, DRM or request settings on the view
 * and runs the main looper with idle or settle. Finally it checks the view's getters, the
 * overrides in the track selector, the recorded event codes and the requests the server logged.
 */
package com.akamai.amp.media.exowrapper2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.media.ExoTestBase;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.exoplayer2.host.MediaInfo;
import com.akamai.exoplayer2.source.TrackGroupArray;
import com.akamai.exoplayer2.trackselection.DefaultTrackSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/** The wrapper's tracks, captions, DRM and settings, reached from the container's EXO view. */
@RunWith(RobolectricTestRunner.class)
public class ExoWrapperTest extends ExoTestBase {

    /**
     * Reads the exo field of the view and then that object's trackSelector field, so tests can
     * check the overrides the player really carries.
     */
    private DefaultTrackSelector selector() {
        return field(field(view, "exo"), "trackSelector");
    }

    @Test
    public void qualityLevelsAndBitrates() throws Exception {
        start(vod("/v.m3u8"));
        List<QualityLevel> levels = view.getQualityLevels();
        // The asserts that follow show three levels at 400000, 1200000 and 3000000 bits per
        // second, with the top one playing before any override.
        assertEquals(3, levels.size());
        assertEquals(3, view.getBitratesCount());
        assertEquals(1200000, view.getBitrateByIndex(1));
        assertEquals(1, view.getIndexByBitrate(1200000));
        assertEquals(3000000, view.getCurrentBitrate());
        // Clearing first means the contains check below sees only events fired by the quality
        // change.
        events.clear();
        view.setQualityLevel(0);
        idle();
        assertEquals(400000, view.getCurrentBitrate());
        assertEquals(0, view.getSelectionOverride());
        assertEquals(640, view.getVideoWidth());
        assertTrue(events.toString(), events.contains(13) && events.contains(8));
        view.setBitrateToPlay(1);
        idle();
        assertEquals(1200000, view.getCurrentBitrate());
        // With three levels, index 3 is out of range, so the override stays at 1.
        view.setBitrateToPlay(3); // no such level: refused
        idle();
        assertEquals(1, view.getSelectionOverride());
        // -1 removes the override, and playback returns to the top bitrate.
        view.setQualityLevel(-1);
        idle();
        assertEquals(-1, view.getSelectionOverride());
        assertEquals(3000000, view.getCurrentBitrate());
    }

    @Test
    public void qualityCallsWithoutAPlayerHoldForTheNextOne() {
        start(vod("/v.m3u8"));
        view.setQualityLevel(0);
        idle();
        // Once paused, the player is gone: the bitrate list is empty, yet getIndexByBitrate still
        // answers.
        container.onPause();
        assertEquals(0, view.getIndexByBitrate(1200000));
        assertTrue(view.getAvalialeBitrtaes().isEmpty());
        // Both calls come while no player exists; only the last, -1, shows once onResume builds a
        // new one, with no override and the top bitrate.
        view.setQualityLevel(1);
        view.setQualityLevel(-1);
        container.onResume();
        settle();
        idle();
        assertEquals(-1, view.getSelectionOverride());
        assertEquals(3000000, view.getCurrentBitrate());
    }

    @Test
    public void maxBitrateCapsTheNextPlayer() {
        create(vod("/v.m3u8"));
        // The cap is set between create and prepare, so it applies to the player that prepare
        // builds; with 1500 the level chosen is 1200000 rather than 3000000.
        view.setMaxBitrate(1500);
        prepare();
        assertEquals(1200000, view.getCurrentBitrate());
    }

    @Test
    public void audioTracks() {
        start(vod("/v.m3u8"));
        TrackGroupArray audio = view.getAvailableAudioTracks();
        assertEquals(2, audio.length);
        assertEquals("es", audio.get(1).getFormat(0).language);
        view.switchAudioTrack(1);
        assertEquals(1, view.getCurrentAudioTrackIndex());
        // The selector's override for renderer 1 points at group 1, matching the index passed to
        // switchAudioTrack.
        assertEquals(1, selector().getParameters().getSelectionOverride(1, audio).groupIndex);
    }

    @Test
    public void embeddedAndSideloadedCaptions() {
        create(server.describe("/cc.m3u8", MediaInfo.vod(60000).video(800000, 640, 360)
                .text("cc1", "text/vtt", "fr")));
        // The sideloaded file is registered before prepare, so its fetch appears among the server
        // paths.
        view.loadExternalVTTResources(new SideloadedCaptionsData("text/vtt", url("/subs.vtt"), "subs", "en"));
        prepare();
        assertTrue(paths().toString(), paths().contains("GET /subs.vtt"));
        // The embedded French track is keyed Pair{0 0} and the sideloaded English one Pair{1 0},
        // each mapped to its language and label.
        assertEquals("{Pair{0 0}=fr, cc1, Pair{1 0}=en, subs}", view.getDataTracks().toString());
        // Picking the sideloaded track makes the text override on renderer 2 point at group 1.
        view.setTrackIndexes(1, 0);
        TrackGroupArray text = selector().getCurrentMappedTrackInfo().getTrackGroups(2);
        assertEquals(1, selector().getParameters().getSelectionOverride(2, text).groupIndex);
    }

    @Test
    public void drmLicenceRequestCarriesUrlAndHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "t1");
        container.setRequestHeaders(headers);
        container.prepareResource(server.describe("/drm.mpd", MediaInfo.vod(60000).video(800000, 640, 360)
                .drm(new byte[]{1, 2})), DrmScheme.WIDEVINE, url("/license"));
        attach();
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // "WIDEVINE" lower-cases to a dotless i there
        try {
            prepare();
        } finally {
            // Restored in finally, so a failing prepare cannot leave the Turkish locale set for
            // later tests.
            Locale.setDefault(locale);
        }
        int i = paths().indexOf("POST /license");
        assertTrue(paths().toString(), i >= 0);
        // The header was set as X-Token and is read back as X-token, so the lookup must ignore
        // case.
        assertEquals("t1", server.requests.get(i).headers.getFirst("X-token"));
        assertTrue(events.toString(), events.contains(3));
    }

    @Test
    public void drmLicenceFailureIsARendererError() {
        // The server answers the licence POST with 403.
        server.codes.put("/license", 403);
        container.prepareResource(server.describe("/drm.mpd", MediaInfo.vod(60000).video(800000, 640, 360)
                .drm(new byte[]{1})), DrmScheme.PLAYREADY, url("/license"));
        attach();
        prepare();
        assertTrue(paths().toString(), paths().contains("POST /license"));
        assertTrue(events.toString(), events.contains(4));
        assertEquals(8, view.getLastErrorCode());
    }

    @Test
    public void headersAndUserAgentReachEveryDataSource() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Token", "t1");
        container.setRequestHeaders(headers);
        container.setUserAgent("TestAgent/1");
        start(vod("/v.m3u8"));
        // The newest logged request is the playlist fetch of the first start.
        var first = server.requests.get(server.requests.size() - 1).headers;
        assertEquals("t1", first.getFirst("X-token"));
        assertEquals("TestAgent/1", first.getFirst("User-agent"));
        // A wrapper built later (after onDestroy) still sends them.
        view.onDestroy();
        view.preparePlayback();
        settle();
        // Two requests in all means one per playback, so index 1 belongs to the wrapper that was
        // rebuilt after onDestroy.
        assertEquals(2, server.requests.size());
        assertEquals("t1", server.requests.get(1).headers.getFirst("X-token"));
    }

    @Test
    public void chunklessPreparationSkipsTheFormatChunk() {
        start(vod("/a.m3u8"));
        // Finds the last event 20 before the first event 3; the chunkless run must place it one
        // position earlier.
        int withChunk = events.subList(0, events.indexOf(3)).lastIndexOf(20);
        tearDownView();
        container.allowChunklessPreparation(true);
        start(vod("/b.m3u8"));
        int chunkless = events.subList(0, events.indexOf(3)).lastIndexOf(20);
        assertEquals(withChunk - 1, chunkless);
    }

    /**
     * Clearing events lets the second start record into an empty list.
     */
    private void tearDownView() {
        view.onDestroy();
        events.clear();
    }
}
