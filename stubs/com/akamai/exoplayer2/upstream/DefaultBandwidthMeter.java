// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.upstream;

/** A bandwidth meter with no measurement yet: it gives no estimate. */
public class DefaultBandwidthMeter implements BandwidthMeter {
    public static final long NO_ESTIMATE = -1;

    @Override
    public long getBitrateEstimate() {
        return NO_ESTIMATE;
    }
}
