package com.akamai.amp.media.mute;

/**
 * Anything whose audio output can be muted, unmuted and set to a volume.
 */
public interface IMuteable {

	void mute();

	void unmute();

	void setVolume(float volume);
}
