package com.akamai.amp.config.data;

/**
 * IMA ads settings from the config: whether ads are on and the ad tag to request.
 */
public class IMAData {
    private boolean adsEnabled = false;
    private String adTagUrl;

    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }

    public void setAdTagUrl(String adTagUrl) {
        this.adTagUrl = adTagUrl;
    }
}
