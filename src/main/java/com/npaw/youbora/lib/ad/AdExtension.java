package com.npaw.youbora.lib.ad;

import com.npaw.youbora.lib.extension.Extension;

/**
 * Extension of an ads player: adds the ad values. Getters return null when unknown.
 *
 * @param <T> the player type
 */
public abstract class AdExtension<T> extends Extension<T> {

    public AdExtension(T player) {
        super(player);
    }

    public String getProvider() {
        return null;
    }

    public String getCampaign() {
        return null;
    }

    public Integer getGivenBreaks() {
        return null;
    }

    public Boolean isAudioEnabled() {
        return null;
    }

    public Boolean isFullscreen() {
        return null;
    }

    public Boolean isSkippable() {
        return null;
    }

    public String getCreativeId() {
        return null;
    }

    public Double getVolume() {
        return null;
    }

    /** Start times of the ad breaks, in seconds, as a JSON array. */
    public String getBreaksTime() {
        return null;
    }
}
