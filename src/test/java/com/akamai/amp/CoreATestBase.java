package com.akamai.amp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.akamai.amp.media.VideoPlayerContainer;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the core tests: an HTTP server on 127.0.0.1 that records every request and answers
 * with the body set for its path (200, or 404 when none is set), and containers shown in an
 * activity, so that the views' render threads end when the container leaves the window.
 */
public abstract class CoreATestBase {

    public static class Request {
        public String method;
        public String uri;
        public Headers headers;
        public String body;
    }

    protected HttpServer server;
    protected final List<Request> requests = new CopyOnWriteArrayList<>();
    protected final Map<String, String> responses = new ConcurrentHashMap<>();
    private final List<ActivityController<Activity>> activities = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.uri = exchange.getRequestURI().toString();
            r.headers = exchange.getRequestHeaders();
            r.body = read(exchange.getRequestBody());
            String body = responses.get(exchange.getRequestURI().getPath());
            byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            // Recorded once answered, so a client seen here is no longer waiting on the server.
            requests.add(r);
        });
        server.start();
    }

    @After
    public void stopServerAndContainers() {
        for (ActivityController<Activity> activity : activities) {
            ((ViewGroup) activity.get().findViewById(android.R.id.content)).removeAllViews();
            activity.pause().stop().destroy();
        }
        server.stop(0);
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
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected Request requestTo(String path) {
        for (Request r : requests) {
            if (r.uri.startsWith(path)) return r;
        }
        return null;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(10);
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
