// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.upstream.cache;

/** Reads through a cache. */
public final class CacheDataSource {
    /** Cache events. */
    public interface EventListener {
    }

    private CacheDataSource() {
    }
}
