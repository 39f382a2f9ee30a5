/*
 * Parses one sequence parameter set behind a four-byte start code and checks the picture size the
 * parser derives from it.
 */
package com.akamai.amp.media.decoder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NALSPSParserTest {
    @Test
    public void highProfileParameterSetGivesItsSize() {
        // High 4:4:4 Predictive (244), level 3.0, 4:4:4 chroma, 4x3 macroblocks
        byte[] sps = {0, 0, 0, 1, 0x67, (byte) 0xF4, 0, 0x1E, (byte) 0x91, (byte) 0x96, (byte) 0x84, 0x79};
        NALSPSParser parser = new NALSPSParser();
        parser.parse(sps, sps.length);
        // 4 by 3 macroblocks of 16 by 16 pixels give 64 by 48.
        assertEquals(64, parser.getWidth());
        assertEquals(48, parser.getHeight());
    }
}
