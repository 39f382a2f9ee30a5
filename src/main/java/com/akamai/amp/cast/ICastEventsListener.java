package com.akamai.amp.cast;

/**
 * Told by the cast session how the cast application goes: initialised, connected, disconnected.
 */
public interface ICastEventsListener
{
	public void onCastAppInit();

	public void onCastAppConnected();

	public void onCastAppDisconnected();
}
