// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.upstream;

/** A bandwidth meter with no measurement: the stand-in downloads no media to measure. */
public class DefaultBandwidthMeter implements BandwidthMeter {
}
