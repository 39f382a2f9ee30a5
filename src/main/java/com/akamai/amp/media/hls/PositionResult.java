package com.akamai.amp.media.hls;

import java.util.Date;

/**
 * Position of the playing segment: seconds from the start of the playlist window, and as a date.
 */
public class PositionResult
{
    private int mPositionInDVR = 0;
    private Date mPositionAsDate = null;

    public int getPositionInDVR()
    {
        return mPositionInDVR;
    }

    public void setPositionInDVR(int positionInDVR)
    {
        mPositionInDVR = positionInDVR;
    }

    public Date getPositionAsDate()
    {
        return mPositionAsDate;
    }

    public void setPositionAsDate(Date positionAsDate)
    {
        mPositionAsDate = positionAsDate;
    }
}
