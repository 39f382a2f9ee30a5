// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

/** Prepares playback again, for example after an error. */
public interface PlaybackPreparer {
    void preparePlayback();
}
