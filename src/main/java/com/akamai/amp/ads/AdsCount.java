package com.akamai.amp.ads;

/**
 * How many ad breaks of each kind an ads session holds, as reported in onAdsLoaded().
 */
public class AdsCount {

    private int prerolls;
    private int midrolls;
    private int postrolls;

    public AdsCount(int prerolls, int midrolls, int postrolls) {
        this.prerolls = prerolls;
        this.midrolls = midrolls;
        this.postrolls = postrolls;
    }

    public int getPrerolls() {
        return prerolls;
    }

    public int getMidrolls() {
        return midrolls;
    }

    public int getPostrolls() {
        return postrolls;
    }

    public boolean hasPostrolls() {
        return postrolls > 0;
    }
}
