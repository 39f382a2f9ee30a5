package com.akamai.amp.config.data.heartbeat;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Heartbeat settings from the config, kept as name to value.
 */
public class HeartbeatConfigurationData {
    private Map<String, String> values = new LinkedHashMap<>();

    public Map<String, String> getValues() {
        return values;
    }
}
