package com.akamai.amp.media.hls;

/**
 * The segment being played (its url key) and the offset inside it, in seconds.
 */
public class PlayingSegmentInfo
{
    public String path;
    public int offset;
}
