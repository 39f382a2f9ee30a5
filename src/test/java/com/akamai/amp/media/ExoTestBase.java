package com.akamai.amp.media;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.akamai.amp.LoopbackTestBase;
import com.akamai.amp.media.elements.MediaResource;
import com.akamai.exoplayer2.host.MediaInfo;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * EXO mode from the container, behind the licence check: the loopback server answers "x" for
 * every path (its content is described to the engine stand-in through MediaInfo), and the tests
 * start at setMediaResource + preparePlayback().
 */
public abstract class ExoTestBase extends LoopbackTestBase
        implements IPlayerEventsListener, VideoPlayerContainer.VideoPlayerContainerCallback {
    private static final byte[] X = "x".getBytes();
    protected final List<Integer> events = new ArrayList<>();
    protected final List<String> resourceErrors = new ArrayList<>();
    protected VideoPlayerContainer container;
    protected VideoPlayerViewExo view;
    protected MediaResource resource;

    @Before
    public void createContainer() {
        server.content = path -> X;
        container = newContainer();
        container.addVideoPlayerContainerCallback(this);
    }

    @After
    public void destroyView() {
        if (container.getVideoPlayer() != null) container.getVideoPlayer().onDestroy();
    }

    /** The requests as "METHOD path". */
    protected List<String> paths() {
        return server.requests.stream().map(r -> r.method + " " + r.path).toList();
    }

    /** A 60 s on-demand media with three variants and two audio renditions. */
    protected String vod(String path) {
        return server.describe(path, MediaInfo.vod(60000).video(400000, 640, 360)
                .video(1200000, 1280, 720).video(3000000, 1920, 1080).audio("a1", "en").audio("a2", "es"));
    }

    /** The container makes the view, as prepareResource does for an app. */
    protected void create(String url) {
        container.prepareResource(url);
        attach();
    }

    protected void attach() {
        view = (VideoPlayerViewExo) container.getVideoPlayer();
        view.addEventsListener(this);
    }

    /** Playback starts behind the licence check, with the resource the container handed over. */
    protected void prepare() {
        view.setMediaResource(resource);
        view.preparePlayback();
        settle();
    }

    protected void start(String url) {
        create(url);
        prepare();
    }

    /** A private field of the first commit's code (the view's wrapper, the wrapper's player...). */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the engine's loader has delivered (the player left BUFFERING). */
    protected void settle() {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (view.getPlaybackState() == 2 && System.currentTimeMillis() < end) {
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
        }
    }

    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Override public boolean onPlayerEvent(int type) { if (type != 0) events.add(type); return true; }
    @Override public boolean onPlayerExtendedEvent(int type, int p1, int p2) { return true; }
    @Override public void onVideoPlayerCreated() { }
    @Override public void onResourceReady(MediaResource mediaResource) { resource = mediaResource; }
    @Override public void onResourceError(com.akamai.amp.media.errors.ErrorType type, Exception e) {
        resourceErrors.add(type + " " + (e == null ? null : e.getClass().getSimpleName()));
    }
}
