/*
 * Checks BitrateSelector when every variant is above the maximum bitrate passed in.
 */
package com.akamai.amp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.akamai.amp.media.hls.VariantItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitrateSelectorTest {

    @Test
    public void everyVariantAboveTheMaximumStartsAtTheLowest() {
        VariantItem[] variants = {new VariantItem(800000, 0, 0, "avc1", "", ""), new VariantItem(300000, 0, 0, "avc1", "", "")};
        BitrateSelector selector = new BitrateSelector(null, variants, 100000, VideoPlayerView.HLS_STARTING_ALGORITHM_APPLE, 0);
        // Both 800000 and 300000 exceed the maximum of 100000, so the lowest variant, 300000, is
        // chosen to start.
        assertEquals(300000, selector.getStartingBitrate());
        assertEquals(0, selector.getCurrentBitrate());
        selector.setManualBitrateSwitching(false);
        // With automatic switching, a segment measured at 50000 asks for no switch.
        assertFalse(selector.isBitrateSwitchNeeded("s.ts", 50000));
    }
}
