// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.util;

import com.akamai.exoplayer2.DefaultLoadControl;

import java.util.HashMap;

/**
 * Process-wide settings the player reads when it is built: request headers, user agent, HLS
 * chunkless preparation, the load control (buffer sizes) and the low latency settings.
 */
public class AMPPreSettings {
    private static AMPPreSettings instance;

    private HashMap<String, String> httpHeaders;
    private String userAgent;
    private boolean allowChunklessPreparation;
    private DefaultLoadControl defaultLoadControl = new DefaultLoadControl();
    private LowLatencySettings lowLatencySettings = new LowLatencySettings();

    public static synchronized AMPPreSettings getPreSettingsInstance() {
        if (instance == null) {
            instance = new AMPPreSettings();
        }
        return instance;
    }

    /** Back to the defaults. */
    public void flush() {
        httpHeaders = null;
        userAgent = null;
        allowChunklessPreparation = false;
        defaultLoadControl = new DefaultLoadControl();
        lowLatencySettings = new LowLatencySettings();
    }

    public void setHttpHeaders(HashMap<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public HashMap<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setAllowChunklessPreparation(boolean allow) {
        this.allowChunklessPreparation = allow;
    }

    public boolean allowChunklessPreparation() {
        return allowChunklessPreparation;
    }

    public void setDefaultLoadControl(DefaultLoadControl defaultLoadControl) {
        this.defaultLoadControl = defaultLoadControl != null ? defaultLoadControl : new DefaultLoadControl();
    }

    public DefaultLoadControl getDefaultLoadControl() {
        return defaultLoadControl;
    }

    /**
     * Enables low latency mode.
     *
     * @param allowSeekJumps whether seek jumps to the live edge are allowed in low latency mode
     */
    public void turnOnLowLatency(boolean allowSeekJumps) {
        lowLatencySettings.setLowLatencyTurnedOn(true);
        lowLatencySettings.setAllowSeekJumps(allowSeekJumps);
    }

    public LowLatencySettings getLowLatencySettings() {
        return lowLatencySettings;
    }
}
