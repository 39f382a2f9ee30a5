// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2;

/** The most media (ms) kept buffered ahead of the position. */
public class DefaultLoadControl implements LoadControl {
    public static final int DEFAULT_MAX_BUFFER_MS = 50000;

    private final int maxBufferMs;

    public DefaultLoadControl() {
        this(DEFAULT_MAX_BUFFER_MS);
    }

    private DefaultLoadControl(int maxBufferMs) {
        this.maxBufferMs = maxBufferMs;
    }

    @Override
    public int getMaxBufferMs() {
        return maxBufferMs;
    }

    public static final class Builder {
        private int maxBufferMs = DEFAULT_MAX_BUFFER_MS;

        /** The stand-in plays nothing, so only the most media kept buffered is used. */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public DefaultLoadControl createDefaultLoadControl() {
            return new DefaultLoadControl(maxBufferMs);
        }
    }
}
