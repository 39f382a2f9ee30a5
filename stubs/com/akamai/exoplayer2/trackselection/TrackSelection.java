// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.trackselection;

import com.akamai.exoplayer2.Format;
import com.akamai.exoplayer2.source.TrackGroup;

/** The track a renderer plays from a group. */
public interface TrackSelection {
    /** Makes selections. */
    interface Factory {
    }

    TrackGroup getTrackGroup();

    int getSelectedIndexInTrackGroup();

    Format getSelectedFormat();
}
