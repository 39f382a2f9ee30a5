/*
 * One Robolectric test of SegmentTimer using real threads and real sleeps. The software player
 * subclass always reports playing, never seeking, and an empty segment URL, so player state never
 * holds the timer back.
 */
package com.akamai.amp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.akamai.amp.media.VideoPlayerViewSoftware;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentTimerTest {

    @Test
    public void restartLeavesOneTaskAndResumeContinuesTheElapsedTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SegmentTimer timer = new SegmentTimer(new VideoPlayerViewSoftware(activity, new LicenseManager(activity)) {
            @Override public boolean isPlaying() { return true; }
            @Override public boolean isSeeking() { return false; }
            @Override public String getCurrentSegmentUrl() { return ""; }
        });
        // If restart left the first start's task scheduled, elapsed time would keep growing after
        // the pause, and the equality below would fail.
        timer.start("");
        timer.restart("");
        while (timer.getElapsedTime() < 200) Thread.sleep(10);
        timer.pause();
        Thread.sleep(100); // a tick already running when paused may still finish
        long paused = timer.getElapsedTime();
        Thread.sleep(200);
        // No task of the first start keeps ticking after the pause.
        assertEquals(paused, timer.getElapsedTime());
        timer.resume();
        // Resuming continues from the paused total rather than starting again from zero.
        assertTrue(timer.getElapsedTime() >= paused);
        timer.shutdown();
    }
}
