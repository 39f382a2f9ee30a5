/*
 * Stand-in for the analytics collector server, which can't be had here. It serves on the
 * loopback (port 0, so any free port): the fastdata request ("/data") gets its own address as
 * host and a new view code; every other request is recorded, answered 200 when it carries a
 * code this collector gave and 400 otherwise. Runs and tests give getHost() to the client as
 * its host, with https off.
 */
package com.npaw.youbora.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Collector {

    /** One request received: its path and its query parameters. */
    public static class Received {
        public final String path;
        public final Map<String, String> params;

        Received(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }

        @Override
        public String toString() {
            return path + " " + params;
        }
    }

    private final List<Received> received = new ArrayList<>();
    private final Set<String> codes = new HashSet<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The address to give the client as its host, e.g. "127.0.0.1:43210". */
    public String getHost() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** The requests received so far (fastdata requests included), oldest first. */
    public synchronized List<Received> getRequests() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        int status = 200;
        String body = "";
        synchronized (this) {
            received.add(new Received(path, params));
            if (path.equals("/data")) {
                String code = "c" + (codes.size() + 1);
                codes.add(code);
                body = "{\"host\":\"" + getHost() + "\",\"code\":\"" + code + "\",\"pingTime\":5,\"beatTime\":30}";
            } else if (!codes.contains(params.get("code"))) {
                status = 400;
            }
            notifyAll();
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** Runs the collector until the process ends, printing each request. */
    public static void main(String[] args) throws Exception {
        final Collector collector = new Collector();
        collector.start();
        System.out.println("Collector on " + collector.getHost());
        int printed = 0;
        while (true) {
            List<Received> requests;
            synchronized (collector) {
                collector.wait();
                requests = collector.getRequests();
            }
            for (; printed < requests.size(); printed++) {
                System.out.println(requests.get(printed));
            }
        }
    }
}
