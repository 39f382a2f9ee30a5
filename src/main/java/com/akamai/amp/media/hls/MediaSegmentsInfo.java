package com.akamai.amp.media.hls;

/**
 * One media segment (EXTINF entry) of a media playlist.
 */
public class MediaSegmentsInfo
{
    private String mUrl;
    private String mUrlKey;
    private String mRangeHeader;
    private KeyInfo mKeyInfo;
    private int mMediaSequence;
    private float mDuration;
    private int mPosition;
    private volatile int mOffset = 0;
    private volatile boolean mForceDiscontinuity;
    private volatile boolean mSegmentAfterSeek = false;

    /**
     * @param url absolute url of the segment
     * @param rangeLength EXT-X-BYTERANGE length, or -1 for the whole resource
     * @param rangeOffset EXT-X-BYTERANGE start offset (ignored without a length)
     * @param position start time of the segment in the playlist, in seconds
     */
    public MediaSegmentsInfo(String url, long rangeLength, long rangeOffset, KeyInfo keyInfo, int mediaSequence,
                             float duration, int position, boolean discontinuity)
    {
        mUrl = url;
        if (rangeLength >= 0)
        {
            long last = rangeOffset + rangeLength - 1;
            mRangeHeader = "bytes=" + rangeOffset + "-" + last;
            // Segments of one resource differ only by their range, which makes the key unique.
            mUrlKey = url + "#" + rangeOffset + "-" + last;
        }
        else
        {
            mRangeHeader = null;
            mUrlKey = url;
        }
        mKeyInfo = keyInfo;
        mMediaSequence = mediaSequence;
        mDuration = duration;
        mPosition = position;
        mForceDiscontinuity = discontinuity;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public String getUrlKey()
    {
        return mUrlKey;
    }

    /**
     * @return the value of the Range header for a byte-range segment, null otherwise
     */
    public String getRangeHeader()
    {
        return mRangeHeader;
    }

    /**
     * @return the AES-128 key, null when the segment is not encrypted
     */
    public KeyInfo getKeyInfo()
    {
        return mKeyInfo;
    }

    public int getMediaSequence()
    {
        return mMediaSequence;
    }

    public float getDuration()
    {
        return mDuration;
    }

    public int getPosition()
    {
        return mPosition;
    }

    public int getOffset()
    {
        return mOffset;
    }

    public void setOffset(int offset)
    {
        mOffset = offset;
    }

    public boolean forceDiscontinuity()
    {
        return mForceDiscontinuity;
    }

    public void setForceDiscontinuity(boolean forceDiscontinuity)
    {
        mForceDiscontinuity = forceDiscontinuity;
    }

    public boolean isSegmentAfterSeek()
    {
        return mSegmentAfterSeek;
    }

    public void setSegmentAfterSeek(boolean segmentAfterSeek)
    {
        mSegmentAfterSeek = segmentAfterSeek;
    }
}
