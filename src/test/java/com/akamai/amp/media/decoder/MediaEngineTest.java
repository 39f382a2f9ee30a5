/*
 * Feeds a decoding engine one buffer of 100 identical raw AAC frames, marked as starting 2400
 * seconds into the stream. It then polls from the test thread until the engine's master clock
 * leaves zero, and checks that the clock reads about that position. The engine runs on its own
 * after start, so terminate in the finally block stops it whether or not the assertion passes.
 */
package com.akamai.amp.media.decoder;

import static org.junit.Assert.assertEquals;

import com.akamai.amp.media.MediaCodecHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaEngineTest {
    @Test
    public void rawAacClockStartsAtTheSegmentPositionAfterADiscontinuity() throws Exception {
        // 16-byte AAC LC frames, 44.1 kHz stereo
        byte[] frame = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x02, 0x1F, (byte) 0xFC, 0, 1, 2, 3, 4, 5, 6, 7, 8};
        byte[] data = new byte[16 * 100];
        // The loop steps 16 bytes at a time, so the 1600-byte buffer holds 100 back-to-back copies
        // of the frame.
        for (int i = 0; i < data.length; i += 16)
            System.arraycopy(frame, 0, data, i, 16);
        MediaEngine engine = new MediaEngine(new MediaCodecHelper(), null);
        // The segment starts 2400 s into the stream
        engine.enqueueBuffer(new MediaBuffer(data, "a.aac", true, false, false, MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO, 2400, 0, 0));
        engine.start();
        try {
            long end = System.currentTimeMillis() + 10000;
            // Polls every 10 ms against a 10 s deadline; if the clock never moves, the loop still
            // ends and the assertion fails on 0 instead of hanging.
            while (engine.masterSampleTime == 0 && System.currentTimeMillis() < end)
                Thread.sleep(10);
            // The clock is divided by 1000 before it is compared with 2400, and the delta of 10
            // accepts, for example, a raw value of 2405000.
            assertEquals(2400, engine.masterSampleTime / 1000.0, 10);
        } finally {
            engine.terminate();
        }
    }
}
