package com.akamai.amp.media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.akamai.amp.media.LoopbackHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayListParserTest {

    @Test
    public void masterPlaylistGivesVariantsAndAudioGroups() {
        PlayListParser parser = new PlayListParser();
        assertTrue(parser.load("http://host/live/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aac\",NAME=\"English, main\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1280000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aac\"\n"
                + "hi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000\n"
                + "http://other/lo.m3u8\n", null));
        assertTrue(parser.isMaster());
        List<PlayListParser.Variant> variants = parser.getVariants();
        assertEquals(2, variants.size());
        PlayListParser.Variant hi = variants.get(0);
        assertEquals(1280000, hi.bandwidth);
        assertEquals(1280, hi.width);
        assertEquals(720, hi.height);
        assertEquals("avc1.4d401f,mp4a.40.2", hi.codecs);
        assertEquals("aac", hi.audioGroup);
        assertEquals("http://host/live/hi/index.m3u8", hi.url);
        assertEquals("http://other/lo.m3u8", variants.get(1).url);
        AudioGroupInfo audio = parser.getAudioGroups().get(0);
        assertEquals("English, main", audio.getName());
        assertEquals("http://host/live/audio/en.m3u8", audio.getUri());
        assertTrue(audio.isDefault());
    }

    @Test
    public void mediaPlaylistGivesSegmentsWithTimingRangesAndKeys() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        try (LoopbackHttp server = new LoopbackHttp()) {
            server.put("/k", key);
            String base = server.url("/v/");
            PlayListParser parser = new PlayListParser();
            parser.load(base + "index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:10\n"
                    + "#EXTINF:2.5,\n../a.ts\n"
                    + "#EXT-X-DISCONTINUITY\n#EXT-X-KEY:METHOD=AES-128,URI=\"/k\",IV=0x0102\n"
                    + "#EXT-X-BYTERANGE:1000@200\n#EXTINF:3.0,title\nall.ts\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"/k\"\n#EXT-X-BYTERANGE:500\n#EXTINF:1.4,\nall.ts\n"
                    + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:2,\nd.ts\n", new Hashtable<String, String>());
            assertTrue(parser.isValid());
            assertFalse(parser.isMaster());
            assertFalse(parser.isComplete());
            assertFalse(parser.isEvent());
            assertEquals(10, parser.getMediaSequence());
            List<MediaSegmentsInfo> items = parser.items();
            assertEquals(4, items.size());

            MediaSegmentsInfo a = items.get(0);
            assertEquals(server.url("/a.ts"), a.getUrl());
            assertEquals(2.5f, a.getDuration(), 0);
            assertEquals(10, a.getMediaSequence());
            assertNull(a.getKeyInfo());
            assertNull(a.getRangeHeader());
            assertFalse(a.forceDiscontinuity());

            MediaSegmentsInfo b = items.get(1);
            assertTrue(b.forceDiscontinuity());
            assertEquals(11, b.getMediaSequence());
            assertEquals(3, b.getPosition());
            assertEquals("bytes=200-1199", b.getRangeHeader());
            assertArrayEquals(key, b.getKeyInfo().getKeyData());
            byte[] iv = new byte[16];
            iv[14] = 1;
            iv[15] = 2;
            assertArrayEquals(iv, b.getKeyInfo().getIV());

            MediaSegmentsInfo c = items.get(2);
            assertEquals("bytes=1200-1699", c.getRangeHeader());
            assertEquals(b.getUrl(), c.getUrl());
            assertFalse(b.getUrlKey().equals(c.getUrlKey()));
            assertNull(c.getKeyInfo().getIV());
            assertEquals(6, c.getPosition());
            assertNull(items.get(3).getKeyInfo());
            assertEquals(9, parser.getDuration());
            assertTrue(c == parser.getItemByUrl(c.getUrlKey()));

            // A reload keeps the segments that left the window in the last playlist
            parser.load(base + "index.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:13\n#EXTINF:2,\nd.ts\n"
                    + "#EXTINF:2,\ne.ts\n#EXT-X-ENDLIST\n", null);
            assertTrue(parser.isComplete());
            assertEquals(13, parser.items().get(0).getMediaSequence());
            assertNull(parser.getItemByUrl(a.getUrlKey()));
            assertEquals(10, parser.getLastPlaylist().getItemByUrl(a.getUrlKey()).getMediaSequence());
        }
    }

    @Test
    public void eventPlaylistAndNonPlaylists() {
        PlayListParser parser = new PlayListParser();
        assertTrue(parser.load("http://h/e.m3u8", "#EXTM3U\n#EXT-X-PLAYLIST-TYPE:EVENT\n#EXTINF:4,\ns.ts\n", null));
        assertTrue(parser.isEvent());
        assertFalse(parser.isComplete());
        assertFalse(parser.load("http://h/e.m3u8", "<html>not found</html>\n", null));
        assertFalse(parser.isValid());
        assertFalse(parser.load("http://h/e.m3u8", "#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k\"\n#EXTINF:4,\ns.ts\n", null));
    }
}
