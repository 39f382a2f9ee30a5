// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source;

import java.util.List;

/** Plays its sources one after the other. The stand-in plays the first one. */
public final class ConcatenatingMediaSource extends BaseMediaSource {
    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        super(((BaseMediaSource) mediaSources[0]).getUri(), null);
        this.mediaSources = mediaSources;
    }

    @Override
    public boolean isLive() {
        return mediaSources[0].isLive();
    }

    @Override
    public void collectLeaves(List<BaseMediaSource> leaves) {
        ((BaseMediaSource) mediaSources[0]).collectLeaves(leaves);
    }
}
