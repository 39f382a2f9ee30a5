/*
 * Tests the HLS client, the segments downloader and the service. Main and media playlists fetched
 * from the loopback server are parsed into variant items. A playlist reload is forced between the
 * downloader's next-segment check and its fetch. A message-driven service loads two playlists in
 * turn while a seek from the first is still pending. The service is reached only through Messenger
 * messages, and its replies arrive on a main-looper handler that waitFor keeps idling.
 */
package com.akamai.amp.media.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.akamai.amp.media.LoopbackHttp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class HlsClientTest {
    @Rule
    public final LoopbackHttp server = new LoopbackHttp();

    @Test
    public void mainPlaylistGivesOneVariantPerBitrateWithItsCodecs() {
        String main = server.put("/m.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.64001f,mp4a.40.2\"\nhi.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=320x180,CODECS=\"avc1.42e00d,mp4a.40.5\"\nlo.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nbackup/hi.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\naudio.m3u8\n");
        VariantItem[] variants = new HlsClient(null).loadMainPlaylist(main);
        // The backup entry repeats bandwidth 800000 and gets no variant of its own, so index 2 is
        // the 64000 audio-only entry, whose video codec is empty.
        assertEquals(3, variants.length);
        assertEquals(800000, variants[0].getBitrate());
        assertEquals(640, variants[0].getWidth());
        // Profile names come from the avc1 codec strings: High for the first variant, Baseline for
        // the second.
        assertEquals("High", variants[0].getVideoProfile());
        assertEquals("mp4a.40.2", variants[0].getAudioCodec());
        assertEquals(300000, variants[1].getBitrate());
        assertEquals("Baseline", variants[1].getVideoProfile());
        assertEquals("avc1.42e00d", variants[1].getVideoCodec());
        assertEquals("", variants[2].getVideoCodec());
        assertEquals("mp4a.40.2", variants[2].getAudioCodec());
    }

    @Test
    public void mediaPlaylistIsASingleVariantAndAPageIsNoPlaylist() {
        String media = server.put("/media.m3u8", "#EXTM3U\n#EXTINF:4,\ns.ts\n#EXT-X-ENDLIST\n");
        HlsClient client = new HlsClient(null);
        VariantItem[] variants = client.loadMainPlaylist(media);
        assertEquals(1, variants.length);
        // A playlist with no stream entries comes back as a single variant with bitrate 0.
        assertEquals(0, variants[0].getBitrate());

        // An HTML body makes loadMainPlaylist return null.
        assertNull(client.loadMainPlaylist(server.put("/page.m3u8", "<html></html>")));
    }

    @Test
    public void aPlaylistReloadDuringTheNextSegmentCheckWaitsForTheFetch() {
        String url = "http://127.0.0.1/v.m3u8";
        AtomicBoolean reload = new AtomicBoolean();
        // The anonymous subclass runs the real check and then, only on the first call after reload
        // is set, reloads a non-playlist body on another thread before the result is returned.
        SegmentsDownloader downloader = new SegmentsDownloader(null, url, null, null, null, 0, 0, null, -1) {
            @Override
            public boolean hasNextMediaSegment() {
                boolean has = super.hasNextMediaSegment();
                if (reload.getAndSet(false)) {
                    // The playlist thread reloads in between, and the download it got is no playlist.
                    Thread playlistThread = new Thread(() -> reloadPlaylist(url, "<html></html>"));
                    playlistThread.start();
                    try {
                        // The join is bounded at 500 ms, so the overridden check returns even if
                        // the reload thread has not finished.
                        playlistThread.join(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return has;
            }
        };
        assertTrue(downloader.reloadPlaylist(url, "#EXTM3U\n#EXTINF:2,\na.ts\n#EXTINF:2,\nb.ts\n#EXT-X-ENDLIST\n"));
        reload.set(true);
        // Despite the bad reload between check and fetch, the first segment handed out is a.ts
        // from the playlist loaded before.
        assertTrue(downloader.getNextMediaSegment().getUrlKey().endsWith("a.ts"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 20 s; each pass advances the main looper by 50 ms and sleeps 10 ms, so
        // replies posted to the handler get delivered while the service threads work.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    @Test
    public void aSeekPendingWhenTheServiceLoadsANewPlaylistHoldsBackNoneOfItsSegments() throws Exception {
        for (String name : new String[]{"a", "b"}) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n");
            for (int i = 0; i < 6; i++) {
                // Each playlist has six 2-second segments, named like a_0.ts to a_5.ts, and each
                // segment is served with the body "ts".
                playlist.append("#EXTINF:2,\n").append(name).append('_').append(i).append(".ts\n");
                server.put("/" + name + "_" + i + ".ts", "ts");
            }
            server.put("/" + name + ".m3u8", playlist.append("#EXT-X-ENDLIST\n").toString());
        }
        // The seek target comes slowly, so the new playlist is asked for before it arrives.
        Function<String, byte[]> content = server.content;
        // Wraps the server's content function so only /a_3.ts answers 500 ms late, while every
        // other path falls through to the original.
        server.content = path -> {
            if (path.equals("/a_3.ts")) {
                try { Thread.sleep(500); } catch (InterruptedException e) { }
            }
            return content.apply(path);
        };
        List<Integer> replies = new CopyOnWriteArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only replies whose arg1 is not the error result are recorded.
                if (msg.arg1 != AkamaiHLSService.STREAM_RESULT_IS_ERROR) replies.add(msg.what);
            }
        });
        // setupService creates the service, and onBind gives the binder that the Messenger sends
        // to.
        Messenger service = new Messenger(Robolectric.setupService(AkamaiHLSService.class).onBind(null));
        Message register = Message.obtain(null, AkamaiHLSService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        service.send(register);
        for (String name : new String[]{"a", "b"}) {
            Message load = Message.obtain(null, AkamaiHLSService.MSG_LOAD_MAIN_PLAYLIST);
            Bundle data = new Bundle();
            data.putString(AkamaiHLSService.HSL_SERVER_URL_KEY, server.url("/" + name + ".m3u8"));
            data.putInt(AkamaiHLSService.START_POSITION_KEY, -1);
            load.setData(data);
            // Clearing before each load lets waitFor see only this load's replies.
            replies.clear();
            service.send(load);
            waitFor(() -> replies.contains(AkamaiHLSService.MSG_MAIN_PLAYLIST_IS_LOADED));
            service.send(Message.obtain(null, AkamaiHLSService.MSG_START_PLAY, 0, 0));
            // Stops at play start or at the request for b's last segment, whichever comes first,
            // and the assert below tells which one it was.
            waitFor(() -> replies.contains(AkamaiHLSService.MSG_PLAY_IS_STARTED) || server.paths().contains("/b_5.ts"));
            assertTrue(name, replies.contains(AkamaiHLSService.MSG_PLAY_IS_STARTED));
            if (name.equals("a")) {
                // Sent only for a, right after its play starts; with 2-second segments, 6 falls at
                // the start of a_3, which is delayed, so the seek is still pending when b is
                // loaded.
                service.send(Message.obtain(null, AkamaiHLSService.MSG_PLAYER_SEEK, 6, 0));
            }
        }
        service.send(Message.obtain(null, AkamaiHLSService.MSG_UNREGISTER_CLIENT));
        // Idling lets the service handle the unregister message before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
