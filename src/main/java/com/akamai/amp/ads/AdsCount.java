package com.akamai.amp.ads;

/**
 * How many postroll ad breaks an ads session holds, as reported in onAdsLoaded().
 */
public class AdsCount {

    private int postrolls;

    public AdsCount(int postrolls) {
        this.postrolls = postrolls;
    }

    public boolean hasPostrolls() {
        return postrolls > 0;
    }
}
