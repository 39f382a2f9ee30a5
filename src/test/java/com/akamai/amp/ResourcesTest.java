/*
 * Checks under Robolectric that packaged resources resolve at the ids the generated R classes
 * hold, by looking up a layout's entry name, inflating the control bar and finding its views, and
 * reading a colour.
 */
package com.akamai.amp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.akamai.amp.uimobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void packagedResourcesResolveAtTheIdsTheRClassesHold() {
        Context context = RuntimeEnvironment.getApplication();
        // The id comes from the ampdemoui R class, and it must name the packaged layout.
        assertEquals("androidsdk_mediaplayercontroller",
                context.getResources().getResourceEntryName(com.akamai.ampdemoui.R.layout.androidsdk_mediaplayercontroller));
        // Inflating through the uimobile R, and finding the seek bar and settings button by their
        // ids, shows that this R class matches the layout's child ids.
        View bar = LayoutInflater.from(context).inflate(R.layout.androidsdk_mediaplayercontroller, null);
        assertTrue(bar.findViewById(R.id.androidsdk_seekbarCtrl) instanceof SeekBar);
        assertTrue(bar.findViewById(R.id.androidsdk_settings) instanceof ImageButton);
        assertEquals(0xB3000000, context.getColor(R.color.androidsdk_control_bar_background_color));
    }
}
