package com.akamai.amp.ads;

import com.akamai.amp.config.data.FreewheelData;
import com.akamai.amp.config.data.IMAData;

/**
 * Ads information. The config fills the ad settings (type, adId and the IMA or FreeWheel data);
 * an ads component fills the position fields of the ad it reports in onAdsStarted().
 */
public class AdsInfo {

    public static final String POSTROLL = "postroll";

    /**
     * "IMA" or "FREEWHEEL".
     */
    public String type;
    public String adId;
    public IMAData imaData;
    public FreewheelData freewheelData;

    /**
     * "preroll", "midroll" or POSTROLL.
     */
    public String position;
    /**
     * 1-based index of the ad within its break.
     */
    public int adIndex;
    /**
     * Number of ads in the break.
     */
    public int totalAds;

    /**
     * True for the last ad of a postroll break.
     */
    public boolean isLastPostroll() {
        return POSTROLL.equals(position) && adIndex >= totalAds;
    }
}
