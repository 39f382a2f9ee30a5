package com.akamai.amp.media.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HlsClientTest {
    private HttpServer server;
    private String base;
    private final Map<String, String> files = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length() : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body.getBytes());
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void mainPlaylistGivesOneVariantPerBitrateWithItsCodecs() {
        files.put("/m.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"avc1.64001f,mp4a.40.2\"\nhi.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=320x180,CODECS=\"avc1.42e00d,mp4a.40.5\"\nlo.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nbackup/hi.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\naudio.m3u8\n");
        VariantItem[] variants = new HlsClient(null).loadMainPlaylist(base + "/m.m3u8");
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
    public void mediaPlaylistIsASingleVariantAndFailuresKeepTheHttpCode() {
        files.put("/media.m3u8", "#EXTM3U\n#EXTINF:4,\ns.ts\n#EXT-X-ENDLIST\n");
        HlsClient client = new HlsClient(null);
        VariantItem[] variants = client.loadMainPlaylist(base + "/media.m3u8");
        assertEquals(1, variants.length);
        assertEquals(0, variants[0].getBitrate());

        assertNull(client.loadMainPlaylist(base + "/missing.m3u8"));
        assertEquals(404, client.getLastHttpErrorCode());
        files.put("/page.m3u8", "<html></html>");
        assertNull(client.loadMainPlaylist(base + "/page.m3u8"));
    }
}
