// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.trackselection;

import com.akamai.exoplayer2.Format;

/** The track a renderer plays from a group. */
public interface TrackSelection {
    /** Makes selections. */
    interface Factory {
    }

    Format getSelectedFormat();
}
