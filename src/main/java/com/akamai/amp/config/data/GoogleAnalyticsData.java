package com.akamai.amp.config.data;

/**
 * Google Analytics settings from the config.
 */
public class GoogleAnalyticsData {
    private String trackingId;

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }
}
