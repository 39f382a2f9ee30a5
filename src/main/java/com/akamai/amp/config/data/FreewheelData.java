/*
 * Plain holder for FreeWheel ad settings, with one getter and setter per field; nothing here
 * validates or derives values.
 */
package com.akamai.amp.config.data;

public class FreewheelData {
    /**
     * Ads start enabled. Until set, the network id is 0 and the string fields are null.
     */
    private boolean isFreewheelEnabled = true;
    private int fwNetworkId;
    private String fwAdsURL;
    private String fwProfile;
    private String fwSiteSectionId;
    private String fwVideoAssetId;

    public boolean isFreewheelEnabled() {
        return isFreewheelEnabled;
    }

    public void setFreewheelEnabled(boolean freewheelEnabled) {
        isFreewheelEnabled = freewheelEnabled;
    }

    public int getFwNetworkId() {
        return fwNetworkId;
    }

    public void setFwNetworkId(int fwNetworkId) {
        this.fwNetworkId = fwNetworkId;
    }

    public String getFwAdsURL() {
        return fwAdsURL;
    }

    public void setFwAdsURL(String fwAdsURL) {
        this.fwAdsURL = fwAdsURL;
    }

    public String getFwProfile() {
        return fwProfile;
    }

    public void setFwProfile(String fwProfile) {
        this.fwProfile = fwProfile;
    }

    public String getFwSiteSectionId() {
        return fwSiteSectionId;
    }

    public void setFwSiteSectionId(String fwSiteSectionId) {
        this.fwSiteSectionId = fwSiteSectionId;
    }

    public String getFwVideoAssetId() {
        return fwVideoAssetId;
    }

    public void setFwVideoAssetId(String fwVideoAssetId) {
        this.fwVideoAssetId = fwVideoAssetId;
    }
}
