package com.akamai.amp.ads;

/**
 * Maps between stream time and content time when the stream carries inserted ads, so the
 * content timeline leaves the ads out. All positions in seconds.
 */
public interface AlternativeTimelineListener {

    int getTimelinePosition(int streamPosition);

    int getStreamPosition(int timelinePosition);
}
