// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.offline;

/** Names one stream of a manifest. */
public final class StreamKey {
}
