// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

/** Decides how much media the player buffers. */
public interface LoadControl {
    /** The most media (ms) the player keeps buffered ahead of the playing position. */
    int getMaxBufferMs();
}
