package com.akamai.amp.ads;

/**
 * The timeline of a view. Stream and timeline positions are the same unless the content timeline
 * is in use and a listener provides the mapping.
 */
public class TimelineData {

    private AlternativeTimelineListener timelineListener;
    private boolean useContentData = false;

    public void setTimelineListener(AlternativeTimelineListener timelineListener) {
        this.timelineListener = timelineListener;
    }

    public void setUseContentData(boolean useContentData) {
        this.useContentData = useContentData;
    }

    private boolean isMapped() {
        return useContentData && timelineListener != null;
    }

    public int getTimelinePosition(int streamPositionSeconds) {
        if (isMapped()) return timelineListener.getTimelinePosition(streamPositionSeconds);
        return streamPositionSeconds;
    }

    public int getStreamPosition(int timelinePositionSeconds) {
        if (isMapped()) return timelineListener.getStreamPosition(timelinePositionSeconds);
        return timelinePositionSeconds;
    }
}
