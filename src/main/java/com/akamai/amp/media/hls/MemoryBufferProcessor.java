package com.akamai.amp.media.hls;

/**
 * Receives the segments that SegmentProcessingThread downloaded (and decrypted), and tells it how
 * many are waiting to be played.
 */
public interface MemoryBufferProcessor
{
    /**
     * @return false to end the processing thread
     */
    boolean processBuffer(String url, byte[] data, int bitrate, boolean lastSegment, boolean forceFormatChange,
                          int segmentPosition, int segmentOffset, boolean segmentAfterSeek);

    /**
     * A download failed for good: errorCode is the player error (0 when unknown), lastHTTPErrorCode
     * the last HTTP status received (0 when none).
     */
    void setLastErrorCode(int errorCode, int lastHTTPErrorCode);

    int getBuffersInQueue();

    /**
     * @return true to fetch the next segment even when the queue is full (a seek is pending)
     */
    boolean forceBufferProcessing();

    int getNetsessionMode();

    /**
     * @return the value passed as bitrate to processBuffer
     */
    int getBandwidth();
}
