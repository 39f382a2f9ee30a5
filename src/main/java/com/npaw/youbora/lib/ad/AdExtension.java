package com.npaw.youbora.lib.ad;

import java.util.HashMap;
import java.util.Map;

import com.npaw.youbora.lib.extension.Extension;

/**
 * Extension of an ads player: adds the ad values and the ad events (manifest, breaks,
 * quartiles, clicks). Getters return null when unknown.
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

    public void fireManifest() {
        fire("/infinity/video/adManifest", new HashMap<String, String>(), false);
    }

    public void fireBreakStart() {
        fire("/infinity/video/adBreakStart", new HashMap<String, String>(), false);
    }

    public void fireBreakStop() {
        fire("/infinity/video/adBreakStop", new HashMap<String, String>(), false);
    }

    /** @param quartile 1, 2 or 3 */
    public void fireQuartile(int quartile) {
        Map<String, String> params = new HashMap<>();
        params.put("quartile", String.valueOf(quartile));
        fire("/infinity/video/adQuartile", params, false);
    }

    public void fireClick() {
        fire("/infinity/video/adClick", new HashMap<String, String>(), false);
    }
}
