// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source;

import java.util.List;

/** Plays its sources side by side: the first one's timeline, the tracks of all. */
public final class MergingMediaSource extends BaseMediaSource {
    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        super(((BaseMediaSource) mediaSources[0]).getUri(), null);
        this.mediaSources = mediaSources;
    }

    @Override
    public boolean isLive() {
        return mediaSources[0].isLive();
    }

    @Override
    public void collectLeaves(List<BaseMediaSource> leaves) {
        for (MediaSource source : mediaSources) {
            ((BaseMediaSource) source).collectLeaves(leaves);
        }
    }
}
