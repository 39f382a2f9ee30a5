// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.metadata;

/** Timed metadata (for example ID3) found in the media. */
public final class Metadata {
    private final Object[] entries;

    public Metadata(Object... entries) {
        this.entries = entries;
    }

    public int length() {
        return entries.length;
    }

    public Object get(int index) {
        return entries[index];
    }
}
