// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.trackselection;

/** Adapts the selected video track to the bitrate cap. */
public class AdaptiveTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
        public Factory() {
        }
    }
}
