package com.akamai.amp.media.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.akamai.amp.media.LoopbackHttp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(3, variants.length);
        assertEquals(800000, variants[0].getBitrate());
        assertEquals(640, variants[0].getWidth());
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
        assertEquals(0, variants[0].getBitrate());

        assertNull(client.loadMainPlaylist(server.put("/page.m3u8", "<html></html>")));
    }
}
