/*
 * Loads playlist text straight into the parser, together with the playlist's own URL. It checks
 * how variant URIs resolve, and for each segment its URL, byte-range header, key data fetched from
 * a loopback server and IV. It also checks that the complete flag flips when a live reload ends
 * with ENDLIST.
 */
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

/** The playlist rules the HLS engines rest on: URIs, byte ranges, keys and IVs, live and ENDLIST. */
@RunWith(RobolectricTestRunner.class)
public class PlayListParserTest {

    @Test
    public void variantUrisResolveAgainstThePlaylist() {
        PlayListParser parser = new PlayListParser();
        parser.load("http://host/live/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1280000\nhi/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000\nhttp://other/lo.m3u8\n", null);
        List<PlayListParser.Variant> variants = parser.getVariants();
        // A relative variant URI resolves against the master playlist's directory, and an absolute
        // one is kept as it is.
        assertEquals("http://host/live/hi/index.m3u8", variants.get(0).url);
        assertEquals("http://other/lo.m3u8", variants.get(1).url);
    }

    @Test
    public void segmentsGetTheirUrisRangesKeysAndIvs() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        try (LoopbackHttp server = new LoopbackHttp()) {
            server.put("/k", key);
            // The base ends in /v/, so ../a.ts resolves to /a.ts, and the root-relative key URI /k
            // reaches the server root.
            String base = server.url("/v/");
            PlayListParser parser = new PlayListParser();
            parser.load(base + "index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:10\n"
                    + "#EXTINF:2.5,\n../a.ts\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"/k\",IV=0x0102\n"
                    + "#EXT-X-BYTERANGE:1000@200\n#EXTINF:3.0,title\nall.ts\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"/k\"\n#EXT-X-BYTERANGE:500\n#EXTINF:1.4,\nall.ts\n"
                    + "#EXT-X-KEY:METHOD=NONE\n#EXTINF:2,\nd.ts\n", new Hashtable<String, String>());
            // There is no ENDLIST yet, so the playlist counts as live.
            assertFalse(parser.isComplete());
            List<MediaSegmentsInfo> items = parser.items();

            MediaSegmentsInfo a = items.get(0);
            assertEquals(server.url("/a.ts"), a.getUrl());
            assertNull(a.getKeyInfo());
            assertNull(a.getRangeHeader());

            MediaSegmentsInfo b = items.get(1);
            // 1000@200 means 1000 bytes from offset 200, so the last byte is 200 + 1000 - 1 =
            // 1199.
            assertEquals("bytes=200-1199", b.getRangeHeader());
            assertArrayEquals(key, b.getKeyInfo().getKeyData());
            byte[] iv = new byte[16];
            // IV 0x0102 is right-aligned in 16 bytes: 01 and 02 land in the last two positions,
            // and the rest stay zero.
            iv[14] = 1;
            iv[15] = 2;
            assertArrayEquals(iv, b.getKeyInfo().getIV());

            // A range without an offset follows the previous one of the same file.
            MediaSegmentsInfo c = items.get(2);
            // The previous range ended at byte 1199, so 500 bytes run from 1200 to 1699.
            assertEquals("bytes=1200-1699", c.getRangeHeader());
            // The same file with different ranges must give different URL keys.
            assertFalse(b.getUrlKey().equals(c.getUrlKey()));
            // The second KEY line has no IV attribute, so no IV is stored.
            assertNull(c.getKeyInfo().getIV());
            // METHOD=NONE drops the key for the segments after it.
            assertNull(items.get(3).getKeyInfo());

            // A live reload that ends with ENDLIST completes the playlist.
            parser.load(base + "index.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:13\n#EXTINF:2,\nd.ts\n"
                    + "#EXTINF:2,\ne.ts\n#EXT-X-ENDLIST\n", null);
            assertTrue(parser.isComplete());
        }
    }
}
