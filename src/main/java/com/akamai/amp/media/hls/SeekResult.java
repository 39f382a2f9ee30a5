package com.akamai.amp.media.hls;

/**
 * Target of a seek: the url key of the segment to play from and the start time of that segment,
 * in seconds.
 */
public class SeekResult
{
    public String SegmentUrl;
    public int Offset;
}
