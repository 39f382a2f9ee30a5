// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.util;

/**
 * Low latency settings held for the player: whether the mode is on, whether seek jumps to the
 * live edge are allowed, and the target and maximum buffer (ms) the playback rate is tuned against.
 */
public class LowLatencySettings {
    private boolean lowLatencyTurnedOn;
    private boolean allowSeekJumps;
    private float targetLowLatencyBuffer;
    private float maxLowLatencyBuffer;

    public boolean isLowLatencyTurnedOn() {
        return lowLatencyTurnedOn;
    }

    public void setLowLatencyTurnedOn(boolean on) {
        this.lowLatencyTurnedOn = on;
    }

    public boolean allowSeekJumps() {
        return allowSeekJumps;
    }

    public void setAllowSeekJumps(boolean allow) {
        this.allowSeekJumps = allow;
    }

    public void setTargetLowLatencyBuffer(float ms) {
        this.targetLowLatencyBuffer = ms;
    }

    public float getTargetLowLatencyBuffer() {
        return targetLowLatencyBuffer;
    }

    public void setMaxLowLatencyBuffer(float ms) {
        this.maxLowLatencyBuffer = ms;
    }

    public float getMaxLowLatencyBuffer() {
        return maxLowLatencyBuffer;
    }

    /**
     * The engine would sync its clock with a time server here. The stand-in does no network I/O
     * and keeps the device clock.
     */
    public void startSntpClient() {
    }
}
