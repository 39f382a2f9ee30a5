// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.mediacodec;

/** A decoder and what it can do. */
public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final boolean adaptive;

    public MediaCodecInfo(String name, String mimeType, boolean adaptive) {
        this.name = name;
        this.mimeType = mimeType;
        this.adaptive = adaptive;
    }
}
