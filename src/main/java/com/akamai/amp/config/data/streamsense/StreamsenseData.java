package com.akamai.amp.config.data.streamsense;

/**
 * Streamsense (comScore) settings from the config: the c2 client id and the publisher secret.
 */
public class StreamsenseData {
    private String c2;
    private String publisherSecret;

    public void setC2(String c2) {
        this.c2 = c2;
    }

    public void setPublisherSecret(String publisherSecret) {
        this.publisherSecret = publisherSecret;
    }
}
