/*
 * Adds getters for values only a content view has, each returning null until a player-specific
 * subclass overrides it. Extension keeps the player and supplies the shared getters and the fire
 * methods.
 */
package com.npaw.youbora.lib.video;

import android.os.Bundle;

import com.npaw.youbora.lib.extension.Extension;

/**
 * Extension of a content player: adds the values only a video view has. Getters return null
 * when unknown.
 *
 * @param <T> the player type
 */
public abstract class VideoExtension<T> extends Extension<T> {

    public VideoExtension(T player) {
        super(player);
    }

    public String getAudioCodec() {
        return null;
    }

    public String getVideoCodec() {
        return null;
    }

    /**
     * Traffic and byte counts are Long, so sizes past Integer.MAX_VALUE still fit.
     */
    public Long getCdnTraffic() {
        return null;
    }

    public String getCurrentSegmentUrl() {
        return null;
    }

    public Long getP2pTraffic() {
        return null;
    }

    public Long getUploadTraffic() {
        return null;
    }

    public Long getTotalBytes() {
        return null;
    }

    public String getLanguage() {
        return null;
    }

    public String getSubtitles() {
        return null;
    }

    public String getDrm() {
        return null;
    }

    public Long getThroughput() {
        return null;
    }

    public Double getFps() {
        return null;
    }

    public Integer getPlayerWidth() {
        return null;
    }

    public Integer getPlayerHeight() {
        return null;
    }

    public Double getLatency() {
        return null;
    }

    /**
     * Boxed Boolean: null means unknown, apart from false.
     */
    public Boolean isLive() {
        return null;
    }

    /**
     * A Bundle, the form that formatMetrics in the bundle helpers turns into a JSON object, or
     * into null when it is empty.
     */
    public Bundle getMetrics() {
        return null;
    }

    public Integer getDroppedFrames() {
        return null;
    }
}
