// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.trackselection;

import com.akamai.exoplayer2.Format;
import com.akamai.exoplayer2.source.TrackGroup;

/** One track of a group. */
public final class FixedTrackSelection implements TrackSelection {
    private final TrackGroup group;
    private final int index;

    public FixedTrackSelection(TrackGroup group, int index) {
        this.group = group;
        this.index = index;
    }

    @Override
    public Format getSelectedFormat() {
        return group.getFormat(index);
    }
}
