package com.akamai.amp.media.hls.httpdownloaders;

import java.net.URL;

/**
 * What a download starts from: the cleaned path, the URL to connect to and, when that URL has the
 * host replaced by its IP address, the original host for the Host header (otherwise null).
 */
class Inputs {
    private final String path;
    private final URL url;
    private final String hostHeader;

    Inputs(String path, URL url, String hostHeader) {
        this.path = path;
        this.url = url;
        this.hostHeader = hostHeader;
    }

    String getPath() {
        return path;
    }

    URL getUrl() {
        return url;
    }

    String getHostHeader() {
        return hostHeader;
    }
}
