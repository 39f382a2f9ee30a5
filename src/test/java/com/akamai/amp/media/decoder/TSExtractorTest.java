/*
 * Runs the transport-stream extractor on three inputs: raw ADTS audio, two TS segments joined back
 * to back, and an HTML page. Each test hands over a whole byte array, selects a track, and then
 * reads, seeks or expects no track. JUnit builds a new instance for each test, so every test gets
 * a fresh extractor and a fresh 10000-byte buffer.
 */
package com.akamai.amp.media.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TSExtractorTest {
    private final TSExtractor extractor = new TSExtractor();
    private final ByteBuffer buffer = ByteBuffer.allocate(10000);

    private static byte[] read(String name) throws IOException {
        // The path is relative, so the tests must run with the module root as the working
        // directory.
        return Files.readAllBytes(new File("src/test/resources/hls/" + name).toPath());
    }

    @Test
    public void rawAacFramesFollowTheirAdtsHeaders() {
        // Two 16-byte AAC LC frames, 44.1 kHz, 5.1 (channel configuration 6), each with a CRC
        byte[] frame = {(byte) 0xFF, (byte) 0xF0, 0x51, (byte) 0x80, 0x02, 0x1F, (byte) 0xFC, 0, 0, 1, 2, 3, 4, 5, 6, 7};
        byte[] data = new byte[32];
        System.arraycopy(frame, 0, data, 0, 16);
        System.arraycopy(frame, 0, data, 16, 16);
        extractor.setDataSource(data);
        assertEquals(6, extractor.selectTrack(TSExtractor.TRACK_AUDIO).getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(16, extractor.readSampleData(buffer, 0));
        extractor.advance();
        // Both reads return 16, the full size of each copied frame, and advance moves from the
        // first copy to the second.
        assertEquals(16, extractor.readSampleData(buffer, 0));
    }

    @Test
    public void seekToNextSyncLandsOnTheKeyframeAfterTheTarget() throws IOException {
        // Two one-second segments in a row: keyframes at 0 and 1 s
        byte[] first = read("seg0.ts"), second = read("seg1.ts");
        byte[] data = new byte[first.length + second.length];
        System.arraycopy(first, 0, data, 0, first.length);
        System.arraycopy(second, 0, data, first.length, second.length);
        extractor.setDataSource(data);
        extractor.selectTrack(TSExtractor.TRACK_VIDEO);
        // Seek positions are in microseconds, so 500000 is half a second; with keyframes at 0 and
        // 1 s, the next sync sample is the one at 1000000.
        extractor.seekTo(500000, MediaExtractor.SEEK_TO_NEXT_SYNC);
        assertTrue(extractor.hasKeyframe());
        assertEquals(1000000, extractor.getSampleTime());
    }

    @Test
    public void dataWithoutTsOrAdtsHasNoTrack() throws Exception {
        extractor.setDataSource("<html><body>Not here</body></html>".getBytes());
        // selectTrack runs on a daemon thread behind a FutureTask, so a scan that never ends makes
        // get time out after 10 s and fail the test without keeping the JVM alive.
        FutureTask<MediaFormat> task = new FutureTask<>(() -> extractor.selectTrack(TSExtractor.TRACK_VIDEO));
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        assertNull(task.get(10, TimeUnit.SECONDS));
    }
}
