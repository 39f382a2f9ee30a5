// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.metadata;

/** Receives metadata. */
public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
