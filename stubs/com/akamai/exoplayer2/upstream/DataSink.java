// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.upstream;

/** Writes data. */
public interface DataSink {
    /** Makes data sinks. */
    interface Factory {
    }
}
