package com.akamai.amp.media;

/**
 * Receives per-segment information from the player: the segment url with either its data or a
 * number (such as the progress within the segment). Returning false stops the delivery to the
 * listeners registered after this one.
 */
public interface ISegmentInfoListener {

	boolean onPlayerExtendedEvent(int eventType, String url, byte[] info);

	boolean onPlayerExtendedEvent(int eventType, String url, int value);
}
