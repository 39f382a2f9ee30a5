package com.akamai.amp.media.errors;

/**
 * Told by the player when an error event fires and when playback is back to normal after one.
 */
public interface IErrorBeacon {

	void onErrorTriggered();

	void onPlaybackBackNormal();
}
