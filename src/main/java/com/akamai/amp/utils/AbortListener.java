package com.akamai.amp.utils;

/**
 * Told by a VideoPlayerView once a playback abort requested through sendAbortRequest has been
 * carried out.
 */
public interface AbortListener
{
	void abortActionCompleted();
}
