/*
 * Lists the events an ads component reports to the player view, from registration and loading
 * through ad breaks and content pause or resume to the end of postrolls.
 */
package com.akamai.amp.ads;

/**
 * Callbacks an ads component (IMA, FreeWheel...) sends to the player view.
 */
public interface IAdsComponentListener {

    void onListenerRegistered();

    /**
     * adsCount.hasPostrolls() is true only when more than zero postroll breaks were reported.
     */
    void onAdsLoaded(AdsCount adsCount);

    void onAdsStarted(AdsInfo adInfo);

    void onAdBreakStarted();

    void onAdsTrackProgress(int index);

    void onAdsPlayheadUpdate(int currentlyPlayingAdSeconds);

    void onAdsError(String adsErrorMessage);

    void onPauseContentRequested();

    void onResumeContentRequested();

    void onAdsTapped();

    void onAdsEnded();

    void onAdEvent();

    void onAdsPaused();

    void onAdsResumed();

    void onAdsInitialized();

    void onAdBreakEnded();

    void onAllPostrollsEnded();
}
