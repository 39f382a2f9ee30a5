// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

/** Says which renderers a player gets. */
public interface RenderersFactory {
    /** The track type each renderer plays, in renderer order. */
    int[] getRendererTrackTypes();
}
