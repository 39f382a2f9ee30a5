package com.akamai.amp.config.data;

/**
 * Google Analytics settings from the config.
 */
public class GoogleAnalyticsData {
    private String trackingId;

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }
}
