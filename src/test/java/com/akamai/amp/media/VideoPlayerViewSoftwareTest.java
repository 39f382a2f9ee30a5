package com.akamai.amp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.utils.LicenseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * SOFTWARE, constructed as the container does below Android 6. Its native player library is not
 * part of the project, so the view must refuse playback cleanly; playback starts behind the
 * licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerViewSoftwareTest {

    @Test
    public void withoutTheNativeLibraryPlayReportsAResourcesIssue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        activity.setContentView(frame);
        VideoPlayerViewSoftware view = new VideoPlayerViewSoftware(activity, new LicenseManager(activity));
        frame.addView(view);
        final List<Integer> events = new ArrayList<Integer>();
        view.addEventsListener(new IPlayerEventsListener() {
            public boolean onPlayerEvent(int code) {
                events.add(code);
                return true;
            }

            public boolean onPlayerExtendedEvent(int code, int value1, int value2) {
                return true;
            }
        });
        // The surface callbacks go to GLSurfaceView's GL thread, which only a renderer starts.
        ((ShadowSurfaceView.FakeSurfaceHolder) view.getHolder()).emitSurfaceChanged(0, 640, 360);

        view.setMediaResource(new MediaResource("http://127.0.0.1/sw/master.m3u8", null));
        Method m = VideoPlayerViewSoftware.class.getDeclaredMethod("playUrlInternal", boolean.class, int.class);
        m.setAccessible(true);
        m.invoke(view, false, -1);

        assertEquals(List.of(4), events);
        assertEquals(VideoPlayerView.ERROR_RESOURCES_ISSUE, view.getLastErrorCode());
        assertTrue(view.isError());
    }
}
