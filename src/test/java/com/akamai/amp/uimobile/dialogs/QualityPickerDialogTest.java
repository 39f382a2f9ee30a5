/*
 * A Robolectric test of the quality picker dialog that the control bar's settings button opens.
 * Setup describes a playlist with two video variants on a loopback server and launches the demo
 * activity on its URL. It then starts playback straight on the player so that quality levels
 * exist. openPicker clicks the settings button and searches the latest dialog's view tree for its
 * ListView. The test checks the picker against the player: the rows match the player's levels, the
 * checked row follows both the app's choice and the user's, and picking the top row returns the
 * player to automatic selection.
 */
package com.akamai.amp.uimobile.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.akamai.amp.media.LoopbackHttp;
import com.akamai.amp.media.VideoPlayerContainer;
import com.akamai.amp.media.VideoPlayerViewExo;
import com.akamai.amp.media.elements.QualityLevel;
import com.akamai.amp.uimobile.R;
import com.akamai.amp.uimobile.media.MediaPlayerController;
import com.akamai.amp.uimobile.media.MediaPlayerControllerTest;
import com.akamai.ampdemoui.MainActivity;
import com.akamai.exoplayer2.host.MediaInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QualityPickerDialogTest {
    /**
     * The rule runs the loopback server around each test, and media() makes every path answer with
     * the same fixed body.
     */
    @Rule
    public final LoopbackHttp server = MediaPlayerControllerTest.media();
    private ActivityController<MainActivity> activity;
    private MediaPlayerController controls;
    private VideoPlayerViewExo player;

    @Before
    public void playTwoVariants() {
        // The player should list exactly these two renditions, with bitrates 800000 and 2000000,
        // and the test asserts a count of 2.
        String url = server.describe("/variants.m3u8",
                MediaInfo.vod(60000).video(800000, 640, 360).video(2000000, 1280, 720));
        // setup() drives the activity through create, start and resume, so the layout holding the
        // player and controls exists before the lookups below.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(MainActivity.EXTRA_URL, url)).setup();
        controls = activity.get().findViewById(com.akamai.ampdemoui.R.id.playerControls);
        VideoPlayerContainer container = activity.get().findViewById(com.akamai.ampdemoui.R.id.playerViewCtrl);
        // The demo's own play does not get past the licence check, so playback is started here on
        // the same URL. This returns after the player is ready or after about 5 s of real time.
        player = MediaPlayerControllerTest.playBehindTheLicenceCheck(container, url);
    }

    @After
    public void stop() {
        // Runs the rest of the lifecycle so each test ends with the activity destroyed.
        activity.pause().stop().destroy();
    }

    /**
     * Shows the settings button and clicks it. The picker is then the latest dialog Robolectric
     * recorded, and its list is found by searching that dialog window's decor view.
     */
    private ListView openPicker() {
        controls.showSettingsButton(true);
        controls.findViewById(R.id.androidsdk_settings).performClick();
        return find(ListView.class, ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * A depth-first, pre-order search that returns the first view of the given type, or null if
     * none matches. For a view that is not a ViewGroup, the instanceof guard ends the loop at
     * once.
     */
    private static <T> T find(Class<T> type, View view) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(type, ((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void listsThePlayersLevelsUnderAutomaticAndChoosingOneSetsIt() {
        ListView list = openPicker();
        List<QualityLevel> levels = player.getQualityLevels();
        assertEquals(2, levels.size());
        // Row 0 is "Auto" and the player's levels follow in the player's order, so level i sits at
        // row i + 1. Checked row 0 means automatic selection.
        assertEquals(Arrays.asList("Auto", levels.get(0).toString(), levels.get(1).toString()),
                Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1), list.getItemAtPosition(2)));
        assertEquals(0, list.getCheckedItemPosition());
        // The app can mark the chosen level.
        controls.setQualityLevel(1);
        // Level index 1 maps to row 2 because of the one-row shift for "Auto".
        assertEquals(2, list.getCheckedItemPosition());

        // This precondition makes the later equality prove that the click changed the bitrate.
        assertNotEquals(levels.get(0).getBitrateInBitsPerSecond(), player.getCurrentBitrate());
        // Row 1 selects level 0 (row minus one). The second run lets the switch take effect on the
        // main looper, after which the row stays checked and the dialog is closed.
        list.performItemClick(null, 1, 1);
        MediaPlayerControllerTest.run(1000);
        assertEquals(levels.get(0).getBitrateInBitsPerSecond(), player.getCurrentBitrate());
        assertEquals(1, list.getCheckedItemPosition());
        assertFalse(controls.isQualityPickerShowing());

        // The dialog was dismissed, so a fresh list is fetched. Choosing row 0 clears the choice,
        // and both the selected index and the override read -1.
        list = openPicker();
        list.performItemClick(null, 0, 0);
        assertEquals(-1, player.getSelectedQualityLevelIndex());
        assertEquals(-1, player.getSelectionOverride());
    }
}
