/*
 * A Robolectric test of the demo activity launched with a URL and no licence. It checks that the
 * player container, the visible controls and the activity's progress bar are wired together, that
 * the player's stream URL stays empty, and that a fixed series of lifecycle steps yields a fixed
 * list of player events.
 */
package com.akamai.ampdemoui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.view.View;

import com.akamai.amp.media.IPlayerEventsListener;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerView;
import com.akamai.amp.uimobile.media.MediaPlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsOnTheUrlWithThePlayerAndControlsOnScreen() {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_URL, "http://127.0.0.1/demo.m3u8")).setup();
        VideoPlayerContainer container = activity.get().findViewById(R.id.playerViewCtrl);
        MediaPlayerController controls = activity.get().findViewById(R.id.playerControls);
        VideoPlayerView player = container.getVideoPlayer();

        assertNotNull(player);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // It is the same view instance: the player uses the activity's progress bar.
        assertSame(activity.get().findViewById(R.id.progressBar), player.getProgressBarControl());
        // No licence given: the licence check refuses the play the demo asks for.
        assertEquals("", player.getStreamUrl());

        final List<Integer> events = new ArrayList<>();
        // The listener is added after setup, so events from startup are not counted.
        player.addEventsListener(new IPlayerEventsListener() {
            public boolean onPlayerEvent(int code) { events.add(code); return true; }
            public boolean onPlayerExtendedEvent(int code, int v1, int v2) { return true; }
        });
        activity.pause().resume().pause().stop().destroy();
        // Five transitions give four events. The list is compared whole, so any extra or reordered
        // event fails.
        assertEquals(Arrays.asList(17, 18, 17, 23), events);
    }
}
