// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.upstream;

/** A load that parses what it reads. */
public final class ParsingLoadable<T> {
    /** Parses a stream into an object. The stand-in parses no manifest: what the media holds comes from its media info. */
    public interface Parser<T> {
    }

    private ParsingLoadable() {
    }
}
