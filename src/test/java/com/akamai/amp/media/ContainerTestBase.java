/*
 * Gives container tests a VideoPlayerContainer built on the application context before each test
 * and destroyed after it. AppCallbacks is registered on it, so tests can assert the order of
 * callbacks through calls and read the last reported resource.
 */
package com.akamai.amp.media;

import android.content.Context;

import com.akamai.amp.LoopbackTestBase;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.amp.media.errors.ErrorType;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A container on the application context, with the app's callbacks recorded. */
public abstract class ContainerTestBase extends LoopbackTestBase {
    /**
     * Containers built on this context are not put in an activity, so destroyContainer is their
     * only teardown.
     */
    protected final Context context = RuntimeEnvironment.getApplication();
    protected VideoPlayerContainer container;
    protected final AppCallbacks app = new AppCallbacks();

    @Before
    public void createContainer() {
        container = new VideoPlayerContainer(context);
        container.addVideoPlayerContainerCallback(app);
    }

    @After
    public void destroyContainer() {
        container.onDestroy();
    }

    /** Records the container callbacks as an app would receive them. */
    public static class AppCallbacks implements VideoPlayerContainer.VideoPlayerContainerCallback {
        public final List<String> calls = new ArrayList<>();
        public MediaResource resource;

        @Override
        public void onVideoPlayerCreated() {
            calls.add("created");
        }

        @Override
        public void onResourceReady(MediaResource mediaResource) {
            // Only the latest resource is kept; each ready callback overwrites it.
            resource = mediaResource;
            calls.add("ready");
        }

        @Override
        public void onResourceError(ErrorType errorType, Exception innerException) {
            // Errors are recorded as "error " plus the type, so tests can compare them in the same
            // list as "created" and "ready".
            calls.add("error " + errorType);
        }
    }
}
