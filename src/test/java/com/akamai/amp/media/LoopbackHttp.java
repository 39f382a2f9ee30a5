package com.akamai.amp.media;

import com.akamai.exoplayer2.host.MediaInfo;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * The tests' loopback HTTP server (a JUnit rule, or closed by the test). It records every request
 * before answering with the content for its path (by default what put() gave it; 404 when there is
 * none) and the code set in codes, if any. Closing it also forgets the media described to the Exo
 * stand-in.
 */
public class LoopbackHttp extends ExternalResource implements AutoCloseable {
    public static class Request {
        public final String method, uri, path, body;
        public final Headers headers;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final Map<String, Integer> codes = new ConcurrentHashMap<>();
    public volatile Function<String, byte[]> content = bodies::get;

    public LoopbackHttp() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", exchange -> {
            Request request = new Request(exchange);
            requests.add(request);
            byte[] body = content.apply(request.path);
            exchange.sendResponseHeaders(codes.getOrDefault(request.path, body == null ? 404 : 200),
                    body == null || body.length == 0 ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    public String put(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    public String put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Tells the Exo stand-in what the media at the path holds. */
    public String describe(String path, MediaInfo info) {
        MediaInfo.addMediaInfo(url(path), info);
        return url(path);
    }

    public List<String> paths() {
        return requests.stream().map(r -> r.path).toList();
    }

    public int hits(String path) {
        return (int) requests.stream().filter(r -> r.path.equals(path)).count();
    }

    /** The first request whose URI starts with the prefix, or null. */
    public Request request(String prefix) {
        return requests.stream().filter(r -> r.uri.startsWith(prefix)).findFirst().orElse(null);
    }

    @Override
    protected void after() {
        close();
    }

    @Override
    public void close() {
        server.stop(0);
        MediaInfo.resetMediaInfo();
    }
}
