package com.akamai.amp.tracker;

/**
 * The player events reported to the beacon: CREATE when playback is requested, READY when it
 * starts.
 */
public enum AkamaiEvent {
	CREATE,
	READY
}
