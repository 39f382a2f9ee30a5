package com.akamai.amp.media.hls;

/**
 * Smooths the measured download bandwidth: the average of the last measurements.
 */
public class BandwidthManager
{
    private static final int MAX_MEASUREMENTS = 5;
    private final int[] mMeasurements = new int[MAX_MEASUREMENTS];
    private int mCount = 0;
    private int mNext = 0;

    public synchronized void addMeasurement(int bps)
    {
        if (bps <= 0)
            return;
        mMeasurements[mNext] = bps;
        mNext = (mNext + 1) % MAX_MEASUREMENTS;
        if (mCount < MAX_MEASUREMENTS)
            mCount++;
    }

    /**
     * @return the average of the last measurements, 0 before the first one
     */
    public synchronized int getEstimatedBandwidth()
    {
        if (mCount == 0)
            return 0;
        long sum = 0;
        for (int i = 0; i < mCount; i++)
            sum += mMeasurements[i];
        return (int) (sum / mCount);
    }

    public synchronized void reset()
    {
        mCount = 0;
        mNext = 0;
    }
}
