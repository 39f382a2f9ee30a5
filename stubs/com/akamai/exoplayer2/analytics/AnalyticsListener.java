// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.analytics;

/** Receives analytics events of a player. */
public interface AnalyticsListener {
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }
}
