package com.akamai.amp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import com.akamai.amp.media.LoopbackHttp;
import com.akamai.amp.media.VideoPlayerContainer;

import org.junit.After;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Base of the tests that talk to the loopback server, with containers shown in an activity, so
 * that the views' render threads end when the container leaves the window.
 */
public abstract class LoopbackTestBase {
    @Rule
    public final LoopbackHttp server = new LoopbackHttp();
    private final List<ActivityController<Activity>> activities = new ArrayList<>();

    @After
    public void stopContainers() {
        for (ActivityController<Activity> activity : activities) {
            ((ViewGroup) activity.get().findViewById(android.R.id.content)).removeAllViews();
            activity.pause().stop().destroy();
        }
    }

    /** A container shown in its own activity, as an app has it. */
    protected VideoPlayerContainer newContainer() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        activities.add(activity);
        VideoPlayerContainer container = new VideoPlayerContainer(activity.get());
        activity.get().setContentView(container);
        return container;
    }

    protected String url(String path) {
        return server.url(path);
    }

    /** Runs the main looper until the condition holds (background tasks included), or fails after 10 s. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** Waits until the AsyncTasks started so far are done, then runs what they posted to the main looper. */
    protected static void drainAsyncTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A small real PNG. */
    protected static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
