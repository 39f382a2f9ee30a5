// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.mediacodec;

/** A decoder and what it can do. */
public final class MediaCodecInfo {
    public final boolean adaptive;

    public MediaCodecInfo(boolean adaptive) {
        this.adaptive = adaptive;
    }
}
