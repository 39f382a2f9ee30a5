package com.akamai.amp.config.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Media analytics settings from the config: the beacon (its config URL) and the custom
 * dimensions, name to value.
 */
public class MediaAnalyticsData {
    private String mediaAnalyticsBeacon;
    private Map<String, String> mediaAnalyticsDimensions = new LinkedHashMap<>();

    public String getMediaAnalyticsBeacon() {
        return mediaAnalyticsBeacon;
    }

    public void setMediaAnalyticsBeacon(String mediaAnalyticsBeacon) {
        this.mediaAnalyticsBeacon = mediaAnalyticsBeacon;
    }

    /**
     * The live map; never null.
     */
    public Map<String, String> getMediaAnalyticsDimensions() {
        return mediaAnalyticsDimensions;
    }
}
